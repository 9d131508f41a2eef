/*
 * Exercises the token broadcasts that FacebookTokenManager handles: storing a token, requesting
 * it, clearing it and reporting it invalid. A stub Facebook instance counts logouts, and a
 * receiver collects each UPDATE_TOKEN broadcast. send broadcasts the action with its token extra,
 * then drains the main looper and any started services. As a result the receiver's work, the
 * services it starts and their replies are all finished before the assertions run.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTokenManagerTest {

    private final List<Intent> mUpdates = new ArrayList<Intent>();

    private int mLogouts;

    private final NotificationManager mNotifications =
            (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void listen() {
        // Injected before each test and cleared after it, so mLogouts counts only this test's
        // calls and the stub does not reach other test classes.
        FacebookFactory.injectTestInstance(new Facebook("id") {
            @Override
            public void logout(final Context context) {
                mLogouts++;
            }
        });
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mUpdates.add(intent);
            }
        }, new IntentFilter(Internals.ACTION_UPDATE_TOKEN));
    }

    @After
    public void forget() {
        FacebookFactory.injectTestInstance(null);
    }

    private static void send(final String action, final String token) {
        // The extra is put even when the token is null, so the intent always carries the key.
        app().sendBroadcast(new Intent(action).putExtra(Internals.EXTRA_TOKEN, token));
        shadowOf(Looper.getMainLooper()).idle();
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storesAndHandsOutTheToken() {
        send(Internals.ACTION_STORE_TOKEN, "T1");
        assertEquals("T1", FacebookTokenManager.retrieveTokenFromStorage(app()));
        // A request brings back exactly one UPDATE_TOKEN holding the stored value; storing sent
        // none of its own.
        send(Internals.ACTION_REQUEST_TOKEN, null);
        assertEquals(1, mUpdates.size());
        assertEquals("T1", mUpdates.get(0).getStringExtra(Internals.EXTRA_TOKEN));
    }

    @Test
    public void noTokenClearsNotifiesAndLogsOut() {
        send(Internals.ACTION_STORE_TOKEN, "T1");
        // Storing null clears the token and logs out once. With no SEMC account present, no
        // notification is shown.
        send(Internals.ACTION_STORE_TOKEN, null);
        assertNull(FacebookTokenManager.retrieveTokenFromStorage(app()));
        assertEquals(1, mLogouts);
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());

        AccountManager.get(app()).addAccountExplicitly(new Account("Facebook", Internals.SEMC_ACCOUNT_TYPE), null, null);
        // With an SEMC account present, a null token also posts the sync-failed notification (id
        // 1), whose tap starts the FBI_AUTHORIZATION sign-in, and logs out a second time.
        send(Internals.ACTION_STORE_TOKEN, null);
        final Notification syncFailed = shadowOf(mNotifications).getNotification(1);
        assertEquals("com.sonyericsson.facebook.intent.action.FBI_AUTHORIZATION",
                shadowOf(syncFailed.contentIntent).getSavedIntent().getAction());
        assertEquals(2, mLogouts);

        // A new token removes that notification. Index 0 still works because none of the stores in
        // this test broadcast an update.
        send(Internals.ACTION_STORE_TOKEN, "T2");
        assertNull(shadowOf(mNotifications).getNotification(1));
        send(Internals.ACTION_REQUEST_TOKEN, null);
        assertEquals("T2", mUpdates.get(0).getStringExtra(Internals.EXTRA_TOKEN));
    }

    @Test
    public void invalidTokenIsClearedAndAnnounced() {
        send(Internals.ACTION_STORE_TOKEN, "T1");
        // Reporting the stored token as invalid clears it and sends one update whose token extra
        // is present but null.
        send("com.sonyericsson.facebook.intent.action.INVALID_TOKEN", "T1");
        assertEquals(1, mUpdates.size());
        assertTrue(mUpdates.get(0).hasExtra(Internals.EXTRA_TOKEN));
        assertNull(mUpdates.get(0).getStringExtra(Internals.EXTRA_TOKEN));
        assertNull(FacebookTokenManager.retrieveTokenFromStorage(app()));
        send(Internals.ACTION_REQUEST_TOKEN, null);
        // After that, requests get null as well.
        assertNull(mUpdates.get(1).getStringExtra(Internals.EXTRA_TOKEN));
    }

    @Test
    public void unknownOrMissingActionIsIgnored() {
        send(Internals.ACTION_STORE_TOKEN, "T1");
        // Called directly. Neither an unknown action nor an intent with no action starts a
        // service, and T1 stays stored.
        new FacebookTokenManager().onReceive(app(), new Intent("com.example.OTHER").putExtra(Internals.EXTRA_TOKEN, "X"));
        new FacebookTokenManager().onReceive(app(), new Intent().putExtra(Internals.EXTRA_TOKEN, "X"));
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals("T1", FacebookTokenManager.retrieveTokenFromStorage(app()));
    }
}
