/*
 * Drives the settings screen through the account manager. The enabled checkbox and the
 * app-settings entry follow whether an account of Internals.SEMC_ACCOUNT_TYPE exists. List row 0
 * is the checkbox and row 1 the app-settings entry. Clicking row 0 removes an existing account;
 * with no account, the same click starts authorization.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Host.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void checkboxFollowsTheAccountAndTurnsItOnAndOff() {
        final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        final SettingsActivity activity = controller.get();
        final CheckBoxPreference enabled = (CheckBoxPreference) activity.findPreference("fbi_enabled");
        final Preference appSettings = activity.findPreference("fbi_appSettings");
        final AccountManager am = AccountManager.get(app());

        am.addAccountExplicitly(new Account("Facebook", Internals.SEMC_ACCOUNT_TYPE), null, null);
        // The account is added after setup, so the activity sees it only after this pause and
        // resume.
        controller.pause().resume();
        Host.until(enabled::isChecked);
        assertTrue(appSettings.isEnabled());

        shadowOf(activity.getListView()).performItemClick(1);
        // Settings opened from here ask the app-settings screen to hide its own sign-out option.
        final Intent shown = Host.started(activity, "com.sonyericsson.facebook.intent.action.SHOW_APP_SETTINGS");
        assertTrue(shown.getBooleanExtra("com.sonyericsson.facebook.intent.extra.SUPPRESS_SIGNOUT_OPTION", false));

        shadowOf(activity.getListView()).performItemClick(0);
        // The checkbox row, clicked while the account exists, removes it, and the app-settings
        // entry is then disabled.
        Host.until(() -> am.getAccountsByType(Internals.SEMC_ACCOUNT_TYPE).length == 0);
        assertFalse(appSettings.isEnabled());
        Host.until(() -> !enabled.isChecked());

        shadowOf(activity.getListView()).performItemClick(0);
        // The same row, clicked with no account, starts the authorization action instead.
        assertTrue(Host.started(activity, "com.sonyericsson.facebook.intent.action.FBI_AUTHORIZATION") != null);
    }
}
