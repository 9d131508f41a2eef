/*
 * Drives LoginActivity through its sign-in flow: the network check, the disclaimer dialog and its
 * customization, the FBI_AUTHORIZATION request and how its answer is handled, the stored token,
 * the SEMC account and the COMPLETE screen. Before each test, a receiver for QUERY_PERMISSIONS
 * adds "email" twice to the ordered broadcast's permission list, playing another app; the sign-in
 * request must then list it only once. Helpers poll with Host.until instead of asserting at once,
 * so work posted to the looper or to started services can finish first. The last test calls the
 * settings parser directly on small XML documents.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Host.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final String PERMISSIONS = "com.sonyericsson.facebook.intent.extra.PERMISSONS";

    @Before
    public void anotherAppAsksForEmail() {
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The list comes from the extras the broadcast already carries. Adding the same
                // permission twice checks that duplicates are merged.
                final Bundle extras = getResultExtras(true);
                final ArrayList<String> permissions = extras.getStringArrayList(PERMISSIONS);
                permissions.add("email");
                permissions.add("email");
                extras.putStringArrayList(PERMISSIONS, permissions);
            }
        }, new IntentFilter("com.sonyericsson.facebook.intent.action.QUERY_PERMISSIONS"));
    }

    private static LoginActivity start(final Intent intent) {
        // Host.resolves first asserts that the manifest routes the intent to LoginActivity. setup
        // then runs create, start and resume.
        return Robolectric.buildActivity(LoginActivity.class, Host.resolves(intent, LoginActivity.class)).setup().get();
    }

    private static LoginActivity start() {
        return start(new Intent("com.sonyericsson.facebook.intent.action.FBI_AUTHORIZATION"));
    }

    private static AlertDialog disclaimer() {
        // Polls for up to ten seconds, after which Host.until fails the test.
        Host.until(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Accepts the disclaimer and returns the sign-in request. */
    private static Intent accept(final LoginActivity activity) {
        disclaimer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting leads either to a sign-in started for a result or to the activity finishing;
        // the wait ends on whichever comes first, and null means it finished.
        Host.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null || activity.isFinishing());
        return activity.isFinishing() ? null : shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static int semcAccounts() {
        return AccountManager.get(app()).getAccountsByType(Internals.SEMC_ACCOUNT_TYPE).length;
    }

    @Test
    public void signsInStoresTokenAndWelcomes() {
        final LoginActivity activity = start();
        // With no customization, the default disclaimer text is shown.
        assertEquals(app().getString(R.string.fbservice_disclamer_message),
                shadowOf(disclaimer()).getMessage().toString());

        final Intent signIn = accept(activity);
        // "email", added twice by the receiver, appears once and comes before "offline_access".
        assertEquals("482915736104729", signIn.getStringExtra("app_id"));
        assertArrayEquals(new String[] {"email", "offline_access"}, signIn.getStringArrayExtra("permissions"));

        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("access_token", "T1"));
        // The token is stored some time after the result arrives, so the test waits for it before
        // checking.
        Host.until(() -> FacebookTokenManager.retrieveTokenFromStorage(app()) != null);
        assertEquals("T1", FacebookTokenManager.retrieveTokenFromStorage(app()));
        // A new token creates one SEMC account, answers RESULT_OK and starts the COMPLETE screen.
        assertEquals(1, semcAccounts());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertTrue(Host.started(activity, "com.sonyericsson.facebook.proxylogin.action.COMPLETE") != null);
    }

    @Test
    public void withoutNetworkFailsAtOnce() {
        final ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, setup ends with RESULT_ERROR and the network toast, and no
        // disclaimer is ever shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        final LoginActivity activity = start();
        assertEquals(LoginActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
        assertEquals(app().getString(R.string.fbservice_network_error_toast), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void customizedSettingPicksDisclaimerAndDecliningCancels() {
        // Serves this package's customization settings. Setting the traffic-cost key to false
        // selects the no-traffic-cost disclaimer.
        shadowOf(app().getContentResolver()).registerInputStream(
                Uri.parse("content://com.sonyericsson.provider.customization/settings/" + app().getPackageName()),
                new ByteArrayInputStream(("<settings><setting key=\"show-traffic-cost-disclaimer-info\">false"
                        + "</setting></settings>").getBytes()));
        final LoginActivity activity = start();
        final AlertDialog dialog = disclaimer();
        assertEquals(app().getString(R.string.ts_facebook_disclamer_no_traffic_cost_message),
                shadowOf(dialog).getMessage().toString());
        // Declining the disclaimer finishes with RESULT_CANCELED.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.until(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void signInAnswersOtherThanANewToken() {
        LoginActivity activity = start();
        Intent signIn = accept(activity);
        // A cancelled sign-in is passed back unchanged as RESULT_CANCELED.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = start();
        signIn = accept(activity);
        // RESULT_OK without an access_token counts as an error and shows the generic error toast.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertEquals(LoginActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
        assertEquals(app().getString(R.string.fbservice_generic_error_toast), ShadowToast.getTextOfLatestToast());

        // The same token as the stored one: nothing more to do.
        activity = start();
        signIn = accept(activity);
        // T1 is stored only after accepting, so the sign-in request is still made. An identical
        // answer then gives RESULT_OK but adds no SEMC account and starts no COMPLETE screen.
        app().getSharedPreferences(FacebookTokenManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(FacebookTokenManager.PREF_TOKEN, "T1").commit();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("access_token", "T1"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, semcAccounts());
        assertNull(Host.started(activity, "com.sonyericsson.facebook.proxylogin.action.COMPLETE"));

        // A stored token ends the flow before the sign-in.
        activity = start();
        // T1 is now stored before accepting, so accept returns null: the activity finishes with
        // RESULT_OK instead of starting a sign-in.
        assertNull(accept(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void suppressedWelcomeIsNotStarted() {
        // The suppress extra keeps the COMPLETE screen from starting, even after a successful new
        // token.
        final LoginActivity activity = start(new Intent("com.sonyericsson.facebook.intent.action.FBI_AUTHORIZATION")
                .putExtra("com.sonyericsson.facebook.intent.extra.SUPPRESS_LOGIN_COMPLETE", true));
        shadowOf(activity).receiveResult(accept(activity), Activity.RESULT_OK,
                new Intent().putExtra("access_token", "T2"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(Host.started(activity, "com.sonyericsson.facebook.proxylogin.action.COMPLETE"));
    }

    private static boolean parse(final String xml) throws Exception {
        final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        // Feeds the parser a raw string. The parser returns the setting's value, or throws
        // SettingsException when the key is absent.
        return LoginActivity.parseShowTrafficCostSetting(parser);
    }

    private static void assertNoSetting(final String xml) {
        try {
            parse(xml);
            // Reached only if the parser returned a value, which fails the test here.
            throw new AssertionError("parsed " + xml);
        } catch (LoginActivity.SettingsException expected) {
            // expected
        } catch (Exception e) {
            // Any other exception fails too, so only SettingsException counts as the expected
            // outcome.
            throw new AssertionError(e);
        }
    }

    @Test
    public void trafficCostSettingIsReadFromItsKeyOnly() throws Exception {
        // Only the show-traffic-cost-disclaimer-info key is read, even when another key comes
        // first. Its text is compared with true ignoring case, so "TRUE" gives true, while
        // anything else, such as "no", gives false.
        assertTrue(parse("<s><setting key=\"other\">false</setting>"
                + "<setting key=\"show-traffic-cost-disclaimer-info\">TRUE</setting></s>"));
        assertFalse(parse("<s><setting key=\"show-traffic-cost-disclaimer-info\">no</setting></s>"));
        // A different key, a setting with no key, and no settings at all each throw
        // SettingsException.
        assertNoSetting("<s><setting key=\"other\">true</setting></s>");
        assertNoSetting("<s><setting>true</setting></s>");
        assertNoSetting("<s></s>");
    }
}
