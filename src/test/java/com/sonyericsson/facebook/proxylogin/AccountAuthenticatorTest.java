/*
 * Drives adding an account from start to end. It binds AccountAuthenticatorService through the
 * action its manifest declares, calls addAccount over the binder the way the account manager
 * would, launches the login activity that comes back, and feeds that activity the sign-in outcome.
 * The stub response records each onResult bundle and each onError code in mResponse order into
 * mReports. The test removes entries from the front, so each step checks exactly the reports
 * queued since the previous one.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorTest {

    /** What the authenticator reports to the account manager. */
    private final List<Object> mReports = new ArrayList<Object>();

    /**
     * Stands in for the account manager's callback. onRequestContinued carries no outcome, so it
     * records nothing.
     */
    private final IAccountAuthenticatorResponse mResponse = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle result) {
            mReports.add(result);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            mReports.add(code);
        }
    };

    /** Runs addAccount as the account manager does, then the login activity that it hands back. */
    private AccountAuthenticatorLoginActivity addAccount(final int loginResult) throws Exception {
        final AccountAuthenticatorService service = Robolectric.buildService(AccountAuthenticatorService.class)
                .create().get();
        // The service binds only for the authenticator action; an unrelated intent gets null.
        assertNull(service.onBind(new Intent("com.example.OTHER")));
        final IBinder binder = service.onBind(Host.resolves(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT),
                AccountAuthenticatorService.class));
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(mResponse, Internals.SEMC_ACCOUNT_TYPE,
                null, null, new Bundle());
        // The first report is the authenticator's own bundle holding KEY_INTENT. Removing it
        // leaves the login outcome at index 0 for the caller.
        final Intent intent = ((Bundle) mReports.remove(0)).getParcelable(AccountManager.KEY_INTENT);
        final AccountAuthenticatorLoginActivity activity =
                Robolectric.buildActivity(AccountAuthenticatorLoginActivity.class, intent).setup().get();
        // The login activity starts the FBI_AUTHORIZATION sign-in for a result as part of setup;
        // the next line plays back its answer.
        final Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.sonyericsson.facebook.intent.action.FBI_AUTHORIZATION", login.getAction());
        shadowOf(activity).receiveResult(login, loginResult, null);
        return activity;
    }

    @Test
    public void addingTheAccountRunsTheLoginAndReportsTheOutcome() throws Exception {
        shadowOf(app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        addAccount(Activity.RESULT_OK);
        // A successful login answers with a bundle that names the default account, "Facebook", and
        // the SEMC account type.
        final Bundle added = (Bundle) mReports.remove(0);
        assertEquals("Facebook", added.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(Internals.SEMC_ACCOUNT_TYPE, added.getString(AccountManager.KEY_ACCOUNT_TYPE));

        // A login error comes back through onError as ERROR_CODE_CANCELED, not as a result bundle.
        addAccount(LoginActivity.RESULT_ERROR);
        assertEquals(AccountManager.ERROR_CODE_CANCELED, mReports.remove(0));
    }
}
