package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

/**
 * Activity that displays the settings preferences for the Facebook Integration.
 */
public class SettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        OnAccountsUpdateListener {

    private static final String FILE_TAG = "SettingsActivity: ";

    /** Preference key for the Facebook Integration Service enabled state. */
    public static final String PREF_FBI_ENABLED = "fbi_enabled";

    /** Preference key for the application settings entry. */
    public static final String PREF_APP_SETTINGS = "fbi_appSettings";

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onCreate start");
        }
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        CheckBoxPreference fbiSettingEnabled =
                (CheckBoxPreference)findPreference(PREF_FBI_ENABLED);
        fbiSettingEnabled.setOnPreferenceChangeListener(this);

        Preference prefAppSettings =
                findPreference(PREF_APP_SETTINGS);
        prefAppSettings.setOnPreferenceClickListener(this);

        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onCreate end");
        }
    }

    @Override
    protected void onDestroy() {
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onDestroy start");
        }
        super.onDestroy();
    }

    /**
     * Register the listener for changes to account state and update the UI.
     */
    @Override
    protected void onResume() {
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onResume start");
        }
        super.onResume();
        AccountManager accountManager = AccountManager.get(this);
        if (accountManager != null) {
            // Serial, so that onPause's removal runs after this registration.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    // Re-register so the listener is called immediately with the current accounts.
                    accountManager.removeOnAccountsUpdatedListener(SettingsActivity.this);
                    accountManager.addOnAccountsUpdatedListener(SettingsActivity.this, null, true);
                }
            });
        }
        // update ui to the current state...
        new EnableSomcAccountStateTask().execute(this);
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onResume end");
        }
    }

    @Override
    protected void onPause() {
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onPause start");
        }
        super.onPause();
        final AccountManager am = AccountManager.get(this);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                am.removeOnAccountsUpdatedListener(SettingsActivity.this);
            }
        });
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onPause end");
        }
    }

    /**
     * Log in when enabled; remove the account when disabled.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onPreferenceChange");
        }
        if (preference.getKey().equals(PREF_FBI_ENABLED)) {
            if (Internals.DEBUG) {
                Log.d(LOG_TAG, FILE_TAG + "fbi_enabled");
            }
            Preference prefAppSettings =
                    findPreference(PREF_APP_SETTINGS);
            if ((Boolean)newValue) {
                if (Internals.DEBUG) {
                    Log.d(LOG_TAG, FILE_TAG + "enable");
                }
                login();
            } else {
                if (Internals.DEBUG) {
                    Log.d(LOG_TAG, FILE_TAG + "disable");
                }
                removeAccount();
                prefAppSettings.setEnabled(false);
            }
        }
        return true;
    }

    /**
     * Log in to Facebook.
     */
    private void login() {
        startActivityForResult(new Intent("com.sonyericsson.facebook.intent.action.FBI_AUTHORIZATION"), 0);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onPreferenceClick");
        }
        if (preference.getKey().equals(PREF_APP_SETTINGS)) {
            if (Internals.DEBUG) {
                Log.d(LOG_TAG, FILE_TAG + "fbi_appSettings");
            }
            // Show the app settings without the sign out option.
            Intent intent = new Intent("com.sonyericsson.facebook.intent.action.SHOW_APP_SETTINGS");
            intent.putExtra("com.sonyericsson.facebook.intent.extra.SUPPRESS_SIGNOUT_OPTION", true);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Remove the FB account in a separate thread.
     */
    private void removeAccount() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                AccountHelper.getInstance().removeSemcAccount(getApplicationContext());
            }
        });
        thread.start();
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        new EnableSomcAccountStateTask().execute(this);
    }

    private class EnableSomcAccountStateTask extends AsyncTask<SettingsActivity, Void, Boolean> {

        @Override
        protected Boolean doInBackground(SettingsActivity... activity) {
            return AccountHelper.getInstance().isSemcAccountAvailable(activity[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            CheckBoxPreference fbiSettingEnabled =
                    (CheckBoxPreference)findPreference(PREF_FBI_ENABLED);
            Preference prefAppSettings =
                    findPreference(PREF_APP_SETTINGS);
            if (fbiSettingEnabled != null && prefAppSettings != null) {
                fbiSettingEnabled.setChecked(result);
                prefAppSettings.setEnabled(result);
            }
        }


    }
}
