package com.sonyericsson.facebook.proxylogin.appsettings;

import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.facebook.proxylogin.AccountHelper;
import com.sonyericsson.facebook.proxylogin.Internals;
import com.sonyericsson.facebook.proxylogin.R;
import com.sonyericsson.facebook.proxylogin.data.UserInfoHelper;
import com.sonyericsson.facebook.proxylogin.data.UserInfoStorageHelper;

import java.util.ArrayList;

/**
 * Activity showing available Facebook settings for applications.
 */
public class AppSettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    private static final String FILE_TAG = "AppSettingsActivity: ";

    private ArrayList<Setting> mSettings;

    private AppSettingsHelper mAppSettingsHelper;

    private TextView mUserName;

    private ImageView mProfileImage;

    private FBDownloadCompleteReceiver mFBDownloadCompleteReceiver;

    private AlertDialog mRemoveAccountDialog;

    boolean mShowDoneButton;

    private boolean mSuppressSignOutOption;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onCreate start");
        }
        super.onCreate(savedInstanceState);
        mAppSettingsHelper = AppSettingsHelper.getInstance();
        setContentView(R.layout.settingslist);

        setUserInfo();

        Intent intent = getIntent();

        mSuppressSignOutOption =
                intent.getBooleanExtra("com.sonyericsson.facebook.intent.extra.SUPPRESS_SIGNOUT_OPTION", false);

        // Test if the sign-out option should be suppressed.
        if (mSuppressSignOutOption) {
            findViewById(R.id.sign_out).setVisibility(View.GONE);
        } else {
            View signOutOptionView = findViewById(R.id.signOutCategoryContent);
            signOutOptionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRemoveAccountDialog();
                }
            });
        }

        mShowDoneButton =
                intent.getBooleanExtra("com.sonyericsson.facebook.intent.extra.DISPLAY_FINISH_OPTION", false);

        // Test if the Done option should be displayed and initialize it accordingly.
        if (mShowDoneButton) {
            Button doneButton = (Button)findViewById(R.id.done_button);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            doneButton.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result = false;
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        v.performClick();
                        result = true;
                    }
                    return result;
                }
            });

            doneButton.setVisibility(View.VISIBLE);
        }

        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onCreate end");
        }
    }

    @Override
    protected void onResume() {
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onResume start");
        }
        super.onResume();
        addPreferences();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onDestroy() {
        super.onDestroy();
        if (mFBDownloadCompleteReceiver != null) {
            unregisterReceiver(mFBDownloadCompleteReceiver);
        }
        if (mRemoveAccountDialog != null && mRemoveAccountDialog.isShowing()) {
            mRemoveAccountDialog.dismiss();
            mRemoveAccountDialog = null;
        }
    }

    private class FBDownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UserInfoHelper.ACTION_FACEBOOK_DOWNLOAD_COMPLETE)) {
                mUserName = (TextView)findViewById(R.id.username);
                UserInfoHelper.setUsername(AppSettingsActivity.this, mUserName);
                mProfileImage = (ImageView)findViewById(R.id.profile_image);
                UserInfoHelper.setUserProfileImage(AppSettingsActivity.this, mProfileImage);
                context.removeStickyBroadcast(intent);
            }
        }

    }

    private void setUserInfo() {

        if (UserInfoStorageHelper.getUserName(this).equals("")) {
            new UserInfoHelper().downloadUserInfo(this);
            mFBDownloadCompleteReceiver = new FBDownloadCompleteReceiver();
            registerReceiver(mFBDownloadCompleteReceiver,
                    new IntentFilter(UserInfoHelper.ACTION_FACEBOOK_DOWNLOAD_COMPLETE));
        } else {
            mUserName = (TextView)findViewById(R.id.username);
            UserInfoHelper.setUsername(this, mUserName);
            mProfileImage = (ImageView)findViewById(R.id.profile_image);
            UserInfoHelper.setUserProfileImage(this, mProfileImage);
        }
    }

    /**
     * Populate the list with the found settings from plugged-in Apps and set up listeners.
     */
    private void addPreferences() {
        new AsyncTask<AppSettingsHelper, Void, ArrayList<Setting>>() {

            @Override
            protected ArrayList<Setting> doInBackground(AppSettingsHelper... params) {

                ArrayList<Setting> settings = new ArrayList<Setting>();

                if (AccountHelper.getInstance().isSemcAccountAvailable(AppSettingsActivity.this)) {
                    Cursor cursor = params[0].getSettingsCursor(AppSettingsActivity.this);
                    if (cursor != null) {
                        try {
                            mAppSettingsHelper.populateSettingsFromCursor(
                                    AppSettingsActivity.this, cursor, settings);
                        } finally {
                        cursor.close();
                        }
                    } else {
                        Log.w(LOG_TAG, FILE_TAG + "No settings found cursor is null");
                    }
                }
                return settings;
            }

            @SuppressWarnings("deprecation")
            @Override
            protected void onPostExecute(ArrayList<Setting> result) {
                mSettings = result;

                if (mSettings.isEmpty() && mSuppressSignOutOption && !isFinishing()) {
                    finish();
                } else {
                    PreferenceScreen preferenceScreen =
                            getPreferenceManager().createPreferenceScreen(AppSettingsActivity.this);
                    preferenceScreen.setOrderingAsAdded(false);
                    preferenceScreen.setPersistent(false);
                    PreferenceCategory appsList = new PreferenceCategory(AppSettingsActivity.this);
                    appsList.setTitle(R.string.fbservice_app_settings_title_txt);
                    preferenceScreen.addPreference(appsList);
                    for (Setting setting : mSettings) {
                        CheckBoxPreference preference = new CheckBoxPreference(AppSettingsActivity.this);
                        if (setting.getTitle() != null) {
                            preference.setTitle(setting.getTitle());
                        }
                        if (setting.getSummary() != null) {
                            preference.setSummary(setting.getSummary());
                        }
                        preference.setChecked(setting.getValue());
                        preference.setOnPreferenceChangeListener(AppSettingsActivity.this);
                        appsList.addPreference(preference);
                        preference.setKey(Integer.toString(mSettings.indexOf(setting)));
                    }
                    setPreferenceScreen(preferenceScreen);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAppSettingsHelper);

    }

    /**
     * Set the settings value through a background service.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean settingValue = (Boolean)newValue;
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onPreferenceChange=" + settingValue);
        }

        Setting setting = mSettings.get(Integer.parseInt(preference.getKey()));

        Intent serviceIntent = new Intent(this, SetService.class);
        serviceIntent.putExtra(SetService.SETTING_OBJECT_KEY, setting);
        serviceIntent.putExtra(SetService.SETTING_VALUE_KEY, settingValue);
        startService(serviceIntent);
        return true;
    }

    /**
     * Show a dialog to get user confirmation for removing the Facebook account
     */
    private void showRemoveAccountDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        final String message = getString(R.string.fbservice_remove_account_message);
        b.setMessage(message);
        b.setTitle(R.string.fbservice_remove_account_title_txt);
        b.setPositiveButton(R.string.fbservice_accept_remove_account_txt,
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeAccount();
            }
        });
        b.setNegativeButton(android.R.string.cancel, null);
        mRemoveAccountDialog = b.create();
        mRemoveAccountDialog.show();
    }

    private void removeAccount() {
        AccountManager accountManager = AccountManager.get(this);
        // Only the first Facebook account is removed
        Account[] accounts = accountManager.getAccountsByType(Internals.SEMC_ACCOUNT_TYPE);
        if (accounts.length > 0) {
            accountManager.removeAccount(accounts[0], null, null);
        }
        // navigate back to main android settings activity
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivity(intent);
        finish();
    }

    /**
     * Update settings in a worker thread.
     */
    public static class SetService extends IntentService {

        static final String SETTING_OBJECT_KEY = "setting_object_key";
        static final String SETTING_VALUE_KEY = "setting_value_key";

        public SetService() {
            super("IntentService: SetService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            Bundle bundle = intent.getExtras();
            Setting setting = bundle.getParcelable(SETTING_OBJECT_KEY);
            boolean settingValue = bundle.getBoolean(SETTING_VALUE_KEY);
            AppSettingsHelper.getInstance().setSetting(this, setting, settingValue);

        }
    }
}
