/*
 * An account-authenticator activity that only forwards to another activity, started by action, and
 * reports the outcome to the account manager. onCreate launches the authorization flow once, and
 * onActivityResult turns its result into the authenticator result and closes.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Internals.DEBUG;
import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The only purpose of this activity is to trigger the login application.
 */
public class AccountAuthenticatorLoginActivity extends AccountAuthenticatorActivity {

    private static final int REQUEST_CODE = 1;

    private static final String FILE_TAG = "AccountAuthenticatorLoginActivity: ";

    @Override
    protected void onCreate(final Bundle icicle) {

        if (DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onCreate");
        }

        super.onCreate(icicle);

        // A non-null saved state means the activity was recreated, for example after rotation,
        // while the request is already pending; launching again would open a second authorization
        // screen.
        if (icicle == null) {
            final Intent intent = new Intent("com.sonyericsson.facebook.intent.action.FBI_AUTHORIZATION");
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onActivityResult");
        }

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            Bundle result = null;

            // On success the bundle given to the account manager comes from the extras of the
            // intent that started this activity, not from the returned data; any other result code
            // leaves it null, which is reported as a cancel.
            if (resultCode == Activity.RESULT_OK) {
                final Intent intent = getIntent();
                result = intent.getExtras();
            }

            setAccountAuthenticatorResult(result);
            finish();
        }
    }
}
