/*
 * Wraps AccountManager queries for the SEMC and Facebook account types and keeps two boolean flags
 * in a private preferences file, recording whether each account was present at the last check.
 * Instance methods query, add or remove accounts and are reached through a replaceable singleton.
 * The static flag accessors are what AccountCheckerService uses to detect changes between runs.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Internals.DEBUG;
import static com.sonyericsson.facebook.proxylogin.Internals.FACEBOOK_ACCOUNT_TYPE;
import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;
import static com.sonyericsson.facebook.proxylogin.Internals.SEMC_ACCOUNT_TYPE;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Helper class to simplify account handling.
 */
public class AccountHelper {

    private static AccountHelper sInstance;

    private static final String FILE_TAG = "AccountHelper: ";

    private static final String PREF_NAME = "accounts";

    private static final String PREF_SEMC_ACCOUNT_CREATED = "semc_account_created";

    private static final String PREF_FB_ACCOUNT_CREATED = "facebook_account_created";

    /**
     * Synchronized, so concurrent first calls still create only one helper.
     */
    public static synchronized AccountHelper getInstance() {
        if (DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "getInstance");
        }

        if (sInstance == null) {
            sInstance = new AccountHelper();
        }

        return sInstance;
    }

    /**
     * Replaces the shared helper, for example with a subclass; passing null makes the next
     * getInstance create a fresh one.
     */
    public static synchronized void setInstance(final AccountHelper accountHelper) {
        if (DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "setInstance");
        }
        sInstance = accountHelper;
    }

    private boolean isAccountAvailable(final Context context, final String type) {

        boolean retVal = false;

        // A null context is rejected before AccountManager.get is reached.
        if (context == null) {
            throw new IllegalArgumentException();
        }

        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType(type);

        // Any count above zero counts, so two accounts of the type still give true.
        if (accounts.length > 0) {
            // account is available
            retVal = true;
        }

        return retVal;
    }

    public boolean isFacebookAccountAvailable(final Context context) {
        return isAccountAvailable(context, FACEBOOK_ACCOUNT_TYPE);
    }

    public boolean isSemcAccountAvailable(final Context context) {
        return isAccountAvailable(context, SEMC_ACCOUNT_TYPE);
    }

    /**
     * Asynchronously add the "Sony Ericsson FBI" account.
     *
     * @param context The application context.
     * @param ignoreExisting If true, add the account even if it already
     *            exists.
     */
    public void createSemcAccount(final Context context, final boolean ignoreExisting) {

        if (DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "createSemcAccount");
        }

        // The work runs on a new thread so the caller returns at once; its outcome is only logged,
        // never reported back.
        final Runnable run = new Runnable() {

            @Override
            public void run() {

                final AccountManager am = AccountManager.get(context);

                // If ignoreExisting == false do not add the account if it
                // already exists.
                if ((getSemcAccount(context) != null) && !ignoreExisting) {
                    Log.w(LOG_TAG, FILE_TAG + "Account already added");
                } else {
                    final String accountName = context.getResources().getString(R.string.default_account_name);
                    final String accountType = context.getResources().getString(R.string.account_type);

                    // addAccountExplicitly returns false when the account cannot be added, for
                    // example when an identical one is already present.
                    if (!am.addAccountExplicitly(new Account(accountName, accountType), null, null)) {
                        Log.w(LOG_TAG, FILE_TAG + "Could not add account");
                    }
                }
            }
        };

        new Thread(run).start();
    }

    /**
     * Remove the current "Sony Ericsson FBI" account.
     *
     * @param context The application context.
     */
    public void removeSemcAccount(final Context context) {

        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType(SEMC_ACCOUNT_TYPE);

        // Only the first account of the type is removed, and removal is started without a
        // callback, so its result is not awaited.
        if (accounts.length > 0) {
            accountManager.removeAccount(accounts[0], null, null);
        }
    }

    /**
     * Get the "Sony Ericsson FBI" account.
     *
     * @param context The application context.
     * @return The account, or null if the "Sony Ericsson FBI" account wasn't
     *         found.
     */
    public Account getSemcAccount(final Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType(SEMC_ACCOUNT_TYPE);

        // When several accounts exist, the first one is returned.
        return accounts.length > 0 ? accounts[0] : null;
    }

    static boolean getSemcAccountStored(final Context context) {
        // A missing flag reads as false, so before any check has run, both accounts count as not
        // previously present.
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        return pref.getBoolean(PREF_SEMC_ACCOUNT_CREATED, false);
    }

    static void setSemcAccountStored(final Context context, final boolean value) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        final SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(PREF_SEMC_ACCOUNT_CREATED, value);

        // commit writes synchronously, so the flag is saved before the caller goes on.
        edit.commit();
    }

    static boolean getFacebookAccountStored(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        return pref.getBoolean(PREF_FB_ACCOUNT_CREATED, false);
    }

    static void setFacebookAccountStored(final Context context, final boolean value) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        final SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(PREF_FB_ACCOUNT_CREATED, value);

        edit.commit();
    }
}
