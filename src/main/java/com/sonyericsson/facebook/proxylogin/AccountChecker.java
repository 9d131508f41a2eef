/*
 * Receives a broadcast and starts AccountCheckerService to do the account comparison, without
 * reading the intent's contents.
 */
package com.sonyericsson.facebook.proxylogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Simple broadcast receiver that delegates the work to the
 * {@link AccountCheckerService}.
 */
public class AccountChecker extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        context.startService(new Intent(context, AccountCheckerService.class));
    }
}
