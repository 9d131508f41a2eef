/*
 * Tests the per-app settings screen. Before each test there is one signed-in account and a stored
 * user name. One setting is also declared for com.example.music, titled android.R.string.ok and on
 * by default. Host.OTHER_SERVICES collects intents sent to other apps' services and is cleared so
 * each test sees only its own. The tests cover toggling a setting, which tells its app and updates
 * the provider row; the optional done button; sign-out after a confirmation dialog; and the screen
 * closing itself when it has nothing to show.
 */
package com.sonyericsson.facebook.proxylogin.appsettings;

import static com.sonyericsson.facebook.proxylogin.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.facebook.proxylogin.Host;
import com.sonyericsson.facebook.proxylogin.Internals;
import com.sonyericsson.facebook.proxylogin.R;
import com.sonyericsson.facebook.proxylogin.data.UserInfoStorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {

    private static final String SHOW = "com.sonyericsson.facebook.intent.action.SHOW_APP_SETTINGS";

    /**
     * Each test runs on a fresh instance, so this manager is shared only by that test's setup and
     * body.
     */
    private final AccountManager mAccounts = AccountManager.get(app());

    @Before
    public void signedInWithOneDeclaredSetting() {
        mAccounts.addAccountExplicitly(new Account("Facebook", Internals.SEMC_ACCOUNT_TYPE), null, null);
        UserInfoStorageHelper.storeUserName(app(), "Ann");
        // Declared as on by default; the title resource resolves to "OK".
        Host.declareSetting("com.example.music", "share", android.R.string.ok, true);
        Host.OTHER_SERVICES.clear();
    }

    private static AppSettingsActivity start(final Intent intent) {
        return Robolectric.buildActivity(AppSettingsActivity.class, Host.resolves(intent, AppSettingsActivity.class))
                .setup().get();
    }

    @Test
    public void togglesASettingAndTellsItsApp() {
        final AppSettingsActivity activity = start(new Intent(SHOW)
                .putExtra("com.sonyericsson.facebook.intent.extra.DISPLAY_FINISH_OPTION", true));
        Host.until(() -> activity.getPreferenceScreen() != null);
        // The setting is the first child of the first preference group on the screen.
        final CheckBoxPreference setting = (CheckBoxPreference) ((PreferenceGroup) activity.getPreferenceScreen()
                .getPreference(0)).getPreference(0);
        assertEquals("OK", setting.getTitle());
        assertTrue(setting.isChecked());
        final TextView userName = activity.findViewById(R.id.username);
        Host.until(() -> userName.getVisibility() == View.VISIBLE);
        assertEquals("Ann", userName.getText().toString());

        // Row 0 of the list is the group's header, so row 1 is the setting's checkbox.
        shadowOf(activity.getListView()).performItemClick(1);
        Host.until(() -> !Host.OTHER_SERVICES.isEmpty());
        // The change goes to the declaring package's SettingService. It carries the setting id and
        // the new value false.
        final Intent changed = Host.OTHER_SERVICES.get(0);
        assertEquals("com.sonyericsson.facebook.intent.action.FBI_APP_SETTING_CHANGED", changed.getAction());
        assertEquals("com.example.music.SettingService", changed.getComponent().getClassName());
        assertEquals("share", changed.getStringExtra("com.sonyericsson.facebook.intent.extra.SETTING_ID"));
        assertFalse(changed.getBooleanExtra("com.sonyericsson.facebook.intent.extra.SETTING_STATUS", true));
        try (Cursor c = app().getContentResolver().query(AppSettingsProvider.CONTENT_URI, null, null, null, null)) {
            // The provider's only row now holds 0 for the unchecked setting.
            c.moveToFirst();
            assertEquals(0, c.getInt(c.getColumnIndex("value")));
        }

        final View done = activity.findViewById(R.id.done_button);
        // The done button shows because the intent asked for DISPLAY_FINISH_OPTION.
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumedWithoutTheAccountListsNoSetting() {
        final ActivityController<AppSettingsActivity> screen = Robolectric.buildActivity(AppSettingsActivity.class,
                new Intent(SHOW)).setup();
        Host.until(() -> screen.get().getPreferenceScreen() != null);
        // The account is removed after the screen is built; the pause and resume make it list the
        // group again, now empty.
        mAccounts.removeAccountExplicitly(mAccounts.getAccountsByType(Internals.SEMC_ACCOUNT_TYPE)[0]);
        screen.pause().resume();
        Host.until(() -> ((PreferenceGroup) screen.get().getPreferenceScreen().getPreference(0))
                .getPreferenceCount() == 0);
    }

    @Test
    public void signsOutAfterAsking() {
        final AppSettingsActivity activity = start(new Intent(SHOW));
        // Without DISPLAY_FINISH_OPTION the done button is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.done_button).getVisibility());
        // Clicking the sign-out row opens a confirmation dialog, and only its positive button goes
        // on to sign out.
        activity.findViewById(R.id.signOutCategoryContent).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(activity::isFinishing);
        assertEquals(0, mAccounts.getAccountsByType(Internals.SEMC_ACCOUNT_TYPE).length);
        // Signing out removes the account and starts the system settings screen before the
        // activity finishes.
        assertTrue(Host.started(activity, Settings.ACTION_SETTINGS) != null);
    }

    @Test
    public void withoutAccountAndSignOutItClosesItself() {
        // With no account and the sign-out option suppressed, the screen has nothing to show and
        // finishes itself.
        mAccounts.removeAccountExplicitly(mAccounts.getAccountsByType(Internals.SEMC_ACCOUNT_TYPE)[0]);
        final AppSettingsActivity activity = start(new Intent(SHOW)
                .putExtra("com.sonyericsson.facebook.intent.extra.SUPPRESS_SIGNOUT_OPTION", true));
        assertEquals(View.GONE, activity.findViewById(R.id.sign_out).getVisibility());
        Host.until(activity::isFinishing);
    }
}
