/*
 * Gives the account framework the binder of one process-wide AccountAuthenticator, and only for
 * bind intents carrying the authenticator action.
 */
package com.sonyericsson.facebook.proxylogin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Simple service for handling accounts. Makes sure only one instance of the
 * account authenticator is instantiated.
 */
public final class AccountAuthenticatorService extends Service {

    private static AccountAuthenticator sAccountAuthenticator = null;

    @Override
    public IBinder onBind(final Intent intent) {

        IBinder ret = null;

        // A bind with any other action or with none gets null, so nothing can connect.
        if ((intent.getAction() != null)
                && intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            ret = getAuthenticator(this).getIBinder();
        }

        return ret;
    }

    /**
     * onBind runs on the main thread, so this unsynchronized null check only runs on one thread;
     * the instance keeps the context it was first created with.
     */
    private static AccountAuthenticator getAuthenticator(final Context context) {

        if (sAccountAuthenticator == null) {
            sAccountAuthenticator = new AccountAuthenticator(context);
        }

        return sAccountAuthenticator;
    }
}
