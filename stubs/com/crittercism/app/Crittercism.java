/*
 * Stand-in for the Crittercism crash-report service, which is not rebuilt: it logs its start.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

/**
 * Logs its start instead of reporting crashes.
 */
public final class Crittercism {

    private Crittercism() {
    }

    public static void init(final Context context, final String appId) {
        Log.i("Crittercism", "init for " + context.getPackageName());
    }
}
