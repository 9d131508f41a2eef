/*
 * Compares the current SEMC and Facebook accounts with flags that AccountHelper keeps in
 * preferences, to detect when each account appeared or disappeared since the last run. Each
 * detection method flips its stored flag as a side effect, so a change is reported only once.
 * Removal or creation of the SEMC account drives token clearing or lookup, broadcasts and
 * notification updates. A new Facebook account prompts enabling, and its removal also removes the
 * SEMC account.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Internals.ACTION_UPDATE_TOKEN;
import static com.sonyericsson.facebook.proxylogin.Internals.DEBUG;
import static com.sonyericsson.facebook.proxylogin.Internals.EXTRA_TOKEN;
import static com.sonyericsson.facebook.proxylogin.Internals.FACEBOOK_ACCOUNT_TYPE;
import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;
import static com.sonyericsson.facebook.proxylogin.Internals.SEMC_ACCOUNT_TYPE;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sonyericsson.facebook.proxylogin.data.UserInfoStorageHelper;

/**
 * This service checks for changes in the user's accounts and takes action
 * depending on that.
 */
public class AccountCheckerService extends IntentService {

    private static final String FILE_TAG = "AccountCheckerService: ";

    public AccountCheckerService() {
        super(AccountCheckerService.class.getName());
    }

    @Override
    public void onHandleIntent(final Intent intent) {

        final Context context = getApplicationContext();
        final AccountManager am = AccountManager.get(context);

        // Both lists are read once and passed to every check, so all decisions in one run use the
        // same snapshot.
        final Account[] semcAccounts = am.getAccountsByType(SEMC_ACCOUNT_TYPE);
        final Account[] fbAccounts = am.getAccountsByType(FACEBOOK_ACCOUNT_TYPE);

        // Removal is tested before creation; both cannot hold for one snapshot, since removal
        // needs zero accounts and creation exactly one.
        if (isSemcAccountRemoved(context, semcAccounts)) {
            // The FBI SEMC account has been removed.
            if (DEBUG) {
                Log.d(LOG_TAG, FILE_TAG + "FBI disabled");
            }
            // UpdateToken is started with no token extra, so it clears the stored token and logs
            // out; it shows no sync-failed notification because the SEMC account is already gone.
            context.startService(new Intent(context, FacebookTokenManager.UpdateToken.class));

            // Notify broadcast receivers.
            final Intent fbiDisabledIntent = new Intent("com.sonyericsson.facebook.intent.action.FBI_DISABLED");
            fbiDisabledIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            // Only receivers registered at runtime that hold the named permission get this
            // broadcast.
            context.sendBroadcast(fbiDisabledIntent, Manifest.permission.FACEBOOK);

            // No token available.
            sendUpdateTokenIntent(context, null);
            NotificationHelper.removeNotificationFacebookSyncFailed(context);

            // No account => no stored user name or profile picture.
            UserInfoStorageHelper.clearUserName(context);
            UserInfoStorageHelper.clearUserProfileImage(context);
        } else if (isSemcAccountCreated(context, semcAccounts)) {
            // The FBI SEMC account has been created.
            if (DEBUG) {
                Log.d(LOG_TAG, FILE_TAG + "FBI enabled");
            }
            // Reads whatever token the preferences still hold, which may be null.
            final String token = FacebookTokenManager.retrieveTokenFromStorage(this);
            sendUpdateTokenIntent(context, token);

            // Notify broadcast receivers.
            final Intent fbiEnabledIntent = new Intent("com.sonyericsson.facebook.intent.action.FBI_ENABLED");
            fbiEnabledIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            context.sendBroadcast(fbiEnabledIntent, Manifest.permission.FACEBOOK);

            NotificationHelper.removeNotificationFacebookEnableFBI(context);
        }

        // The Facebook checks run on every intent, whichever SEMC branch ran above.
        if (isFacebookAccountCreated(context, fbAccounts)) {
            // The enable prompt is shown only while no SEMC account exists.
            if (semcAccounts.length == 0) {
                NotificationHelper.showStatusBarNotificationEnableFBI(context);
            }
        } else if (isFacebookAccountRemoved(context, fbAccounts)) {
            NotificationHelper.removeNotificationFacebookEnableFBI(context);
            // A later run that sees zero SEMC accounts with the stored flag still set takes the
            // removal path above.
            AccountHelper.getInstance().removeSemcAccount(context);
        }
    }

    private static boolean isFacebookAccountRemoved(final Context context, final Account[] fbAccounts) {

        boolean retVal = false;

        // True only on the first run after the last account disappears; clearing the flag makes
        // later runs return false.
        if ((fbAccounts.length == 0) && AccountHelper.getFacebookAccountStored(context)) {
            AccountHelper.setFacebookAccountStored(context, false);
            retVal = true;
        }

        return retVal;
    }

    private static boolean isFacebookAccountCreated(final Context context, final Account[] fbAccounts) {

        boolean retVal;

        // Exactly one account is required: with two or more Facebook accounts, creation is never
        // reported and the flag stays unset.
        if ((fbAccounts.length == 1) && !AccountHelper.getFacebookAccountStored(context)) {
            retVal = true;

            AccountHelper.setFacebookAccountStored(context, true);
        } else {
            retVal = false;
        }

        return retVal;
    }

    private static boolean isSemcAccountCreated(final Context context, final Account[] semcAccounts) {

        boolean retVal;

        // Setting the flag here keeps the same SEMC account from being reported as new on the next
        // run.
        if ((semcAccounts.length == 1) && !AccountHelper.getSemcAccountStored(context)) {
            retVal = true;

            AccountHelper.setSemcAccountStored(context, true);
        } else {
            retVal = false;
        }

        return retVal;
    }

    private static boolean isSemcAccountRemoved(final Context context, final Account[] semcAccounts) {

        boolean retVal = false;

        if ((semcAccounts.length == 0) && AccountHelper.getSemcAccountStored(context)) {
            AccountHelper.setSemcAccountStored(context, false);
            retVal = true;
        }

        return retVal;
    }

    private static void sendUpdateTokenIntent(final Context context, final String token) {
        final Intent intent = new Intent(ACTION_UPDATE_TOKEN);
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        intent.putExtra(EXTRA_TOKEN, token);
        context.sendBroadcast(intent, Manifest.permission.FACEBOOK);
    }
}
