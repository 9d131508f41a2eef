/*
 * Checks what the app does when the account manager announces an account change: which token and
 * enable or disable broadcasts go out, which notifications are removed or shown, and how stored
 * user data and accounts are cleaned up. Each step edits the accounts and then calls
 * accountsChanged. That call sends LOGIN_ACCOUNTS_CHANGED_ACTION, drains the main looper, runs the
 * services the app started, drains the looper again and returns the broadcasts seen. A second call
 * with nothing changed must return an empty list, so only transitions are announced.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sonyericsson.facebook.proxylogin.data.UserInfoStorageHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountCheckerServiceTest {

    /**
     * The SEMC account uses the same name, "Facebook", that the authenticator gives new accounts.
     */
    private static final Account SEMC = new Account("Facebook", Internals.SEMC_ACCOUNT_TYPE);

    private static final Account FACEBOOK = new Account("ann@example.com", Internals.FACEBOOK_ACCOUNT_TYPE);

    /** Broadcasts seen, as "action" or "action token". */
    private final List<String> mEvents = new ArrayList<String>();

    private final AccountManager mAccounts = AccountManager.get(app());

    private final NotificationManager mNotifications =
            (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void listen() {
        final IntentFilter filter = new IntentFilter(Internals.ACTION_UPDATE_TOKEN);
        filter.addAction("com.sonyericsson.facebook.intent.action.FBI_ENABLED");
        filter.addAction("com.sonyericsson.facebook.intent.action.FBI_DISABLED");
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cutting 40 characters off the action leaves short names such as UPDATE_TOKEN or
                // FBI_ENABLED. A token extra is appended after a space, and a null token shows up
                // as "null".
                mEvents.add(intent.getAction().substring(40) + (intent.hasExtra(Internals.EXTRA_TOKEN)
                        ? " " + intent.getStringExtra(Internals.EXTRA_TOKEN) : ""));
            }
        }, filter);
    }

    /** The account manager announces a change; returns what was broadcast. */
    private List<String> accountsChanged() {
        mEvents.clear();
        app().sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // Idle, run services, then idle again: the receiver may start a service, and the
        // broadcasts that service sends need one more pass of the looper to arrive.
        shadowOf(Looper.getMainLooper()).idle();
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idle();
        // Copied, so the next call's clear does not empty a list the test still holds.
        return new ArrayList<String>(mEvents);
    }

    @Test
    public void semcAccountComingAndGoingIsAnnouncedOnce() {
        // Token T1 is stored beforehand so that enabling has a token to announce.
        app().getSharedPreferences(FacebookTokenManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(FacebookTokenManager.PREF_TOKEN, "T1").commit();
        // Shows the enable reminder, notification 2, which adding the SEMC account is expected to
        // remove.
        NotificationHelper.showStatusBarNotificationEnableFBI(app());
        mAccounts.addAccountExplicitly(SEMC, null, null);
        // Adding the SEMC account announces the stored token first, then FBI_ENABLED.
        assertEquals(Arrays.asList("UPDATE_TOKEN T1", "FBI_ENABLED"), accountsChanged());
        assertNull(shadowOf(mNotifications).getNotification(2));
        assertEquals(Arrays.asList(), accountsChanged());

        // The name, the profile image and the sync-failed notification (id 1) are set up so the
        // test can see that removing the account clears each of them.
        UserInfoStorageHelper.storeUserName(app(), "Ann");
        UserInfoStorageHelper.storeUserProfileImage(app(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        NotificationHelper.showStatusBarNotificationFacebookSyncFailed(app());
        mAccounts.removeAccountExplicitly(SEMC);
        // Removal broadcasts FBI_DISABLED before a token update carrying a null token.
        assertEquals(Arrays.asList("FBI_DISABLED", "UPDATE_TOKEN null"), accountsChanged());
        assertNull(FacebookTokenManager.retrieveTokenFromStorage(app()));
        assertNull(shadowOf(mNotifications).getNotification(1));
        // The cleared name reads back as an empty string, not null.
        assertEquals("", UserInfoStorageHelper.getUserName(app()));
        assertFalse(app().getFileStreamPath("profile_image.png").exists());
        assertEquals(Arrays.asList(), accountsChanged());
    }

    @Test
    public void facebookAccountComingRemindsAndGoingSignsOut() {
        // A Facebook account with no SEMC account beside it brings up reminder 2, which opens
        // SettingsActivity.
        mAccounts.addAccountExplicitly(FACEBOOK, null, null);
        accountsChanged();
        final Notification reminder = shadowOf(mNotifications).getNotification(2);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        // Cancelled by hand; a further change notice with the Facebook account still present must
        // not show the reminder again.
        mNotifications.cancelAll();
        accountsChanged();
        assertNull(shadowOf(mNotifications).getNotification(2));

        mAccounts.addAccountExplicitly(SEMC, null, null);
        accountsChanged();
        // The reminder is shown again by hand, so removing the Facebook account can be seen to
        // take it away.
        NotificationHelper.showStatusBarNotificationEnableFBI(app());
        mAccounts.removeAccountExplicitly(FACEBOOK);
        accountsChanged();
        assertNull(shadowOf(mNotifications).getNotification(2));
        // Removing the Facebook account also removes the SEMC account.
        assertEquals(0, mAccounts.getAccountsByType(Internals.SEMC_ACCOUNT_TYPE).length);
    }
}
