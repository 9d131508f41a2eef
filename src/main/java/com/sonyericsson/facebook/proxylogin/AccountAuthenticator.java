/*
 * The authenticator of the SEMC account type. Adding an account hands the account manager an
 * intent for AccountAuthenticatorLoginActivity, which runs the login and returns that intent's
 * extras (the response, the account name and type) as its result.
 */
package com.sonyericsson.facebook.proxylogin;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Account authenticator that adds the account through the login.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Kept so that addAccount can build the login intent and read the account name and type from
     * resources.
     */
    private final Context mContext;

    public AccountAuthenticator(final Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Creates no account itself. The bundle holds only KEY_INTENT, so the account manager launches
     * AccountAuthenticatorLoginActivity, and that activity must finish the request. The
     * accountType, authTokenType, requiredFeatures and options arguments are never read; the name
     * and type always come from resources, whatever type was asked for.
     */
    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
            final String authTokenType, final String[] requiredFeatures, final Bundle options) {
        final Intent intent = new Intent(mContext, AccountAuthenticatorLoginActivity.class);
        // The response goes into the intent so the login activity has the channel for answering
        // the pending addAccount call, with either a result or an error.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mContext.getString(R.string.default_account_name));
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, mContext.getString(R.string.account_type));
        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
        // Callers get an exception, not a bundle: this account type offers no property editing.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account,
            final Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
            final String authTokenType, final Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(final String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account,
            final String authTokenType, final Bundle options) {
        return null;
    }

    /**
     * Answers false for every feature list, an empty one included, so the account manager treats
     * these accounts as lacking each requested feature.
     */
    @Override
    public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account,
            final String[] features) {
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
