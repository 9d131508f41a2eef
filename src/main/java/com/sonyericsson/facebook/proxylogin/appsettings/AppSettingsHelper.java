package com.sonyericsson.facebook.proxylogin.appsettings;

import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for finding and populating application settings
 */
public class AppSettingsHelper {

    private static final String FILE_TAG = "AppSettingsHelper: ";

    private static AppSettingsHelper sInstance;

    public static synchronized AppSettingsHelper getInstance() {
        if (sInstance == null) {
            sInstance = new AppSettingsHelper();
        }
        return sInstance;
    }

    /**
     * @param instance The singleton instance to be used
     */
    public static synchronized void setInstance(AppSettingsHelper instance) {
        sInstance = instance;
    }

    /**
     * Return a cursor with all the settings that are available for plug-in from external Apps,
     * as provided by AppSettingsProvider.
     *
     * @param applicationContext a context to use for resolving the content provider.
     * @return Cursor with all available settings from external Apps
     */
    public Cursor getSettingsCursor(Context applicationContext) {
        return applicationContext.getContentResolver().query(
                AppSettingsProvider.CONTENT_URI, null, null, null, null);
    }

    /**
     * Extract the DB settings and save them as application settings
     *
     * @param context a context to use for obtaining localized string.
     * @param cursor to process the settings from.
     * @param settings Arraylist containing the settings
     */
    public void populateSettingsFromCursor(Context context, Cursor cursor,
            ArrayList<Setting> settings) {

        int packageColumnIndex = cursor
                .getColumnIndex("package_name");
        int settingIdColumnIndex = cursor
                .getColumnIndex("setting_id");
        int titleColumnIndex = cursor.getColumnIndex("title");
        int summaryColumnIndex = cursor.getColumnIndex("summary");
        int valueColumnIndex = cursor.getColumnIndex("value");

        while (cursor.moveToNext()) {
            String packageName = cursor.getString(packageColumnIndex);
            String settingId = cursor.getString(settingIdColumnIndex);
            Setting setting = new Setting(packageName, settingId);

            try {
                Context packageContext = context.createPackageContext(setting.getPackageName(), 0);
                Resources packageResources = packageContext.getResources();
                if (packageResources != null) {
                    try {
                        setting.setTitle(packageResources.getString(cursor.getInt(titleColumnIndex)));
                    } catch (Resources.NotFoundException e) {
                        Log.w(LOG_TAG, FILE_TAG + "No title found for setting " + setting);
                    }
                    try {
                        setting.setSummary(packageResources.getString(cursor
                                .getInt(summaryColumnIndex)));
                    } catch (Resources.NotFoundException e) {
                        Log.w(LOG_TAG, FILE_TAG + "No summary found for setting " + setting);
                    }

                    setting.setValue(cursor.getShort(valueColumnIndex) == 1);
                    settings.add(setting);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, FILE_TAG + "Could not create package context for setting "
                        + setting + " " + e);
            }
        }
    }

    /**
     * This will update the database related to this setting and start the setting-changed
     * service of the setting's package. This method should not be called in the UI thread.
     *
     * @param context Any context
     * @param setting the setting to be set on
     * @param value the value to set for the setting
     */
    public void setSetting(Context context, Setting setting, boolean value) {
        // update the database
        setting.setValue(value);
        ContentValues contentValues = new ContentValues();
        contentValues.put("value", value);
        int result = context.getContentResolver().update(AppSettingsProvider.CONTENT_URI,
                contentValues,
                "package_name = ?" + " AND "
                        + "setting_id = ?",
                new String[] {
                        setting.getPackageName(), setting.getSettingId()
                });

        // notify the receiver
        if (result > 0) {
            Intent intent = new Intent("com.sonyericsson.facebook.intent.action.FBI_APP_SETTING_CHANGED");
            intent.setPackage(setting.getPackageName());
            intent.setComponent(getComponent(
                    context, setting.getPackageName(), setting.getSettingId()));
            intent.putExtra("com.sonyericsson.facebook.intent.extra.SETTING_ID", setting.getSettingId());
            intent.putExtra("com.sonyericsson.facebook.intent.extra.SETTING_STATUS", value);
            context.startService(intent);
        } else {
            Log.e(LOG_TAG, FILE_TAG + "Failed to set setting for packageName="
                    + setting.getPackageName() + " settingId=" + setting.getSettingId());
        }
    }

    private ComponentName getComponent(Context context, String packageName, String settingId) {
        ComponentName component = null;

        Intent intent = new Intent("com.sonyericsson.facebook.intent.action.FBI_APP_SETTING_CHANGED");
        intent.setPackage(packageName);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList =
                packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA);

        for (ResolveInfo resolveInfo : resolveInfoList) {
            // Services declared without meta-data have none to match against
            if (resolveInfo.serviceInfo.metaData == null) {
                continue;
            }
            String packageSettingId = resolveInfo.serviceInfo.metaData
                    .getString("com.sonyericsson.facebook.preference.setting_id");
            if (packageSettingId != null && settingId != null && packageSettingId.equals(settingId)) {
                component = new ComponentName(packageName, resolveInfo.serviceInfo.name);
                break;
            }
        }

        return component;
    }
}
