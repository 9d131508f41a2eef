/*
 * Stand-in for the BugSense crash-report service, which is not rebuilt: it logs what it is given.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Logs crash reports instead of sending them.
 */
public final class BugSenseHandler {

    private static final String TAG = "BugSense";

    private BugSenseHandler() {
    }

    public static void setup(final Context context, final String apiKey) {
        Log.i(TAG, "setup for " + context.getPackageName());
    }

    public static void log(final String name, final Map<String, String> extras, final Exception exception) {
        Log.e(TAG, name + " " + extras, exception);
    }
}
