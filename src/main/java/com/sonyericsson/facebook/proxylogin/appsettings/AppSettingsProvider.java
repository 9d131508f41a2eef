/*
 * Keeps a single SQLite table of per-package on/off settings and exposes it through the standard
 * content provider calls. The table is filled lazily: populateAppSettingsDatabase scans the
 * services that answer the setting-changed intent action, registers each permitted service's
 * declared setting, and deletes rows whose package/setting pair no longer resolves. query and
 * update run that scan when they would otherwise find nothing, then retry once, so callers can ask
 * for a setting that nothing has explicitly inserted. All access goes through mOpenHelper, built
 * in onCreate, and writes post change notifications on the content resolver.
 */
package com.sonyericsson.facebook.proxylogin.appsettings;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import com.sonyericsson.facebook.proxylogin.Internals;
import com.sonyericsson.facebook.proxylogin.Manifest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ContentProvider for storing settings for application.
 */
public class AppSettingsProvider extends ContentProvider {

    /**
     * The log tag.
     */
    private static final String TAG = "SomcFbProxy";

    /**
     * The file tag.
     */
    private static final String FILE_TAG = "AppSettingsProvider: ";

    /**
     * The authority for the provider.
     */
    public static final String AUTHORITY = "com.sonyericsson.facebook.proxylogin.appsettingsprovider";

    /**
     * The TYPE.
     */
    public static final String TYPE = "vnd.android.cursor.dir/vnd.sonyericsson.facebook.proxylogin.appsettingsprovider";

    /**
     * The database name.
     */
    public static final String DATABASE_NAME = "appsettings.db";

    /**
     * The database version.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * The table.
     */
    private static final String TABLE = "app_setting";

    /**
     * The content URL.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

    /**
     * The UNIQUE clause allows each package/setting-id pair only once, so a second insert of the
     * same pair fails and SQLiteDatabase.insert returns -1. VALUE defaults to 1 when omitted,
     * which is how rows created by registerSetting start out; TITLE and SUMMARY hold the integers
     * read from service metadata.
     */
    public static final String APP_SETTINGS_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + AppSettingsColumns.PACKAGE_NAME + " TEXT NOT NULL, "
            + AppSettingsColumns.SETTING_ID + " TEXT NOT NULL, "
            + AppSettingsColumns.VALUE + " SHORT INTEGER NOT NULL DEFAULT 1,"
            + AppSettingsColumns.TITLE + " INTEGER NOT NULL, "
            + AppSettingsColumns.SUMMARY + " INTEGER, "
            + "UNIQUE (" + AppSettingsColumns.PACKAGE_NAME + ","
            + AppSettingsColumns.SETTING_ID + ")" + ");";

    /**
     * Columns for settings table.
     */
    public interface AppSettingsColumns extends BaseColumns {
        /**
         * The package name.
         */
        public static final String PACKAGE_NAME = "package_name";

        /**
         * The unique setting id.
         */
        public static final String SETTING_ID = "setting_id";

        /**
         * The value.
         */
        public static final String VALUE = "value";
        /**
         * The title.
         */
        public static final String TITLE = "title";
        /**
         * The summary.
         */
        public static final String SUMMARY = "summary";
    }

    /**
     * The database helper.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Database helper contrustor.
         *
         * @param context The context.
         */
        public DatabaseHelper(Context context) {
            // A null cursor factory selects the default cursors; the database file is opened, and
            // onCreate run, on the first getReadableDatabase or getWritableDatabase call rather
            // than here.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A failure to create the table is only logged; the exception does not reach the
            // caller that opened the database.
            try {
                db.execSQL(APP_SETTINGS_SQL);
            } catch (SQLException e) {
                Log.e(TAG, FILE_TAG + "Error creating App settings database.", e);
            }
        }

        /**
         * With DATABASE_VERSION at 1 there is no earlier schema to migrate, and raising the
         * version without code here leaves the existing table as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int currentVersion, int upgradingVersion) {
            // NOP
        }
    }

    /**
     * The SQLiteOpenHelper.
     */
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database is opened lazily by the first query, insert, update
        // or delete.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The uri is ignored here and in every other operation: all of them target the one table.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // An unfiltered query is treated as a request for the full list, so the table is synced
        // with installed services before reading; filtered queries sync only if they find nothing.
        if (selection == null) {
            populateAppSettingsDatabase(getContext(), db);
        }
        Cursor cursor = db.query(TABLE, projection, selection, selectionArgs, null, null,
                sortOrder);
        // Example: a query for setting_id = ? naming a setting that a newly installed package
        // declares finds no row, triggers one scan that inserts it, and the second query returns
        // it.
        if (cursor == null || cursor.getCount() == 0) {
            Log.w(TAG, FILE_TAG + "No result for projection=" + Arrays.toString(projection)
                    + " selection=" + selection + " selectionArgs=" + Arrays.toString(selectionArgs));
            // With no selection the sync already ran above, so running it again here would change
            // nothing.
            if (selection != null) {
                populateAppSettingsDatabase(getContext(), db);
                if (cursor != null) {
                    cursor.close();
                }
                cursor = db.query(TABLE, projection, selection, selectionArgs, null, null,
                        sortOrder);
            }
            if (cursor == null || cursor.getCount() == 0) {
                Log.e(TAG,
                        FILE_TAG + "No result for projection=" + Arrays.toString(projection)
                                + " selection=" + selection + " selectionArgs="
                                + Arrays.toString(selectionArgs));
            }
        }
        // May still be empty or null after the retry; the caller owns the cursor and must close
        // it.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return TYPE;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No filter is forced, so a null selection updates every row.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int rowsAffected = db.update(TABLE, values, selection, selectionArgs);
        if (rowsAffected > 0) {
            // Notifies the table URI rather than a per-row URI, so observers registered on
            // CONTENT_URI see the change.
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        } else {
            Log.w(TAG,
                    FILE_TAG + "Update failed for for selection=" + selection + " selectionArgs="
                            + Arrays.toString(selectionArgs));
            // Zero rows can mean the targeted row does not exist yet; one sync and one retry are
            // attempted, and the retry's count is returned, 0 if it still matches nothing.
            populateAppSettingsDatabase(getContext(), db);
            rowsAffected = db.update(TABLE, values, selection, selectionArgs);
            if (rowsAffected > 0) {
                getContext().getContentResolver().notifyChange(CONTENT_URI, null);
            } else {
                Log.e(TAG, FILE_TAG + "Update failed for for selection=" + selection + " selectionArgs="
                        + Arrays.toString(selectionArgs));
            }
        }
        return rowsAffected;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase database = mOpenHelper.getWritableDatabase();
        Uri insertedItem = null;
        // Returns -1 on failure, including a duplicate package/setting pair, in which case this
        // method returns null.
        long id = database.insert(TABLE, null, values);
        if (id != -1) {
            insertedItem = ContentUris.withAppendedId(CONTENT_URI, id);
            // Observers are notified with the new row's URI, which is CONTENT_URI with the row id
            // appended.
            getContext().getContentResolver().notifyChange(insertedItem, null);
        } else {
            Log.e(TAG, FILE_TAG + "Insert failed for values=" + values.toString());
        }

        return insertedItem;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = mOpenHelper.getWritableDatabase();
        // A null selection deletes every row; deleted rows come back on the next scan if their
        // service still qualifies.
        int itemsDeleted = database.delete(TABLE, selection, selectionArgs);
        if (itemsDeleted > 0) {
            // Unlike update, this notifies the URI the caller passed in.
            getContext().getContentResolver().notifyChange(uri, null);
        } else {
            Log.e(TAG, FILE_TAG + "Delete failed for selection=" + selection + " selectionArgs="
                    + Arrays.toString(selectionArgs));
        }

        return itemsDeleted;
    }

    /**
     * Adds new items to the data base that hasn't been added or deletes not up
     * to date items.
     *
     * @param context The context.
     * @param db The database.
     */
    private void populateAppSettingsDatabase(Context context, SQLiteDatabase db) {
        // Only services that resolve for the setting-changed action are considered, and
        // GET_META_DATA makes their metadata bundles available below.
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("com.sonyericsson.facebook.intent.action.FBI_APP_SETTING_CHANGED");
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentServices(intent,
                PackageManager.GET_META_DATA);
        if (Internals.DEBUG) {
            Log.d(TAG, FILE_TAG + "resolveInfoList=" + resolveInfoList.size());
        }
        // Starts as every stored pair; each pair a qualifying service still declares is removed in
        // the loop, and whatever remains is deleted at the end.
        ArrayList<Setting> cleanupList = getListOfRegisteredSettings(db);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            String packageName = resolveInfo.serviceInfo.packageName;
            // A package without the required permission contributes nothing, so any rows it
            // already has stay in cleanupList and are deleted.
            if (packageManager.checkPermission(Manifest.permission.FACEBOOK, packageName) ==
                    PackageManager.PERMISSION_GRANTED) {
                Bundle metaData = resolveInfo.serviceInfo.metaData;
                if (metaData != null) {
                    // Bundle.getInt returns 0 for a missing key, so an absent title reads as 0 and
                    // rejects the entry, while an absent summary is stored as 0.
                    int title = metaData.getInt("com.sonyericsson.facebook.preference.title");
                    int summary = metaData.getInt("com.sonyericsson.facebook.preference.description");
                    String settingId = metaData.getString("com.sonyericsson.facebook.preference.setting_id");
                    if (title != 0 && settingId != null && !settingId.isEmpty()) {
                        addSettingToDatabase(db, packageName, settingId, title, summary);
                        // Removal works on a fresh instance because Setting.equals compares only
                        // package name and setting id.
                        cleanupList.remove(new Setting(packageName, settingId));
                    } else {
                        Log.w(TAG, FILE_TAG + "Strange metadata not added title=" + title
                                + " settingId=" + settingId + " packageName=" + packageName);
                    }
                } else {
                    Log.w(TAG, FILE_TAG + "No metadata found for packageName=" + packageName);
                }
            } else {
                Log.w(TAG, FILE_TAG + "PERMISSION_DENIED for " + packageName);
            }
        }
        // Runs after the loop so a pair is deleted only when no qualifying service declared it in
        // this scan. Example: stored rows (a, s1) and (b, s2) with only package a still declaring
        // s1 leave (b, s2) in the list, and that row is deleted.
        cleanupSettingsFromDatabase(db, cleanupList);
    }

    /**
     * Gets a list of registered settings in database.
     *
     * @param database The data base to get the list from.
     * @return An <code>ArrayList</code> of registered <code>Setting</code>s.
     */
    private ArrayList<Setting> getListOfRegisteredSettings(SQLiteDatabase database) {
        Cursor cursor = null;
        ArrayList<Setting> list = new ArrayList<Setting>();
        try {
            // Reads every row and all columns, but only the two key columns are kept.
            cursor = database.query(TABLE, null, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String settingId = cursor.getString(cursor
                            .getColumnIndex(AppSettingsColumns.SETTING_ID));
                    String packageName = cursor.getString(cursor
                            .getColumnIndex(AppSettingsColumns.PACKAGE_NAME));
                    Setting setting = new Setting(packageName, settingId);
                    list.add(setting);
                }
            }
        } catch (SQLException e) {
            Log.w(TAG, FILE_TAG + "Failed to query " + CONTENT_URI.toString());
            // Wrapped unchecked, so a read failure aborts the whole scan and propagates out of the
            // calling query or update.
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Cleans the data base from unregistered settings.
     *
     * @param database The data base to clean.
     * @param cleanupList The <code>ArrayList</code> with settings to be deleted.
     */
    private void cleanupSettingsFromDatabase(SQLiteDatabase database, ArrayList<Setting> cleanupList) {
        for (Setting setting : cleanupList) {
            if (Internals.DEBUG) {
                Log.d(TAG, FILE_TAG + "Delete setting " + setting);
            }
            // Deletes by the same two-column key the UNIQUE constraint uses, so each entry removes
            // at most one row.
            int deleted = database.delete(TABLE, AppSettingsColumns.PACKAGE_NAME + " = ? AND "
                    + AppSettingsColumns.SETTING_ID + " = ?",
                    new String[] {
                            setting.getPackageName(), setting.getSettingId()
                    });
            // Zero means the row was already gone; this is only logged and the loop goes on.
            if (deleted <= 0) {
                Log.e(TAG, FILE_TAG + "Delete failed for setting " + setting);
            }
        }
    }

    /**
     * Adds a setting to the data base.
     *
     * @param database The <code>SQLiteDatabase</code> to edit.
     * @param packageName The name of the package.
     * @param settingId The unique setting id.
     * @param title The title.
     * @param summary The summary.
     */
    private void addSettingToDatabase(SQLiteDatabase database, String packageName,
            String settingId, int title, int summary) {
        if (Internals.DEBUG) {
            Log.d(TAG, FILE_TAG + "add setting package=" + packageName + " settingId=" + settingId
                    + " title=" + title + " summary=" + summary);
        }
        // Existing rows are left untouched, so a changed title or summary in metadata does not
        // update a stored row, and the stored value is kept.
        if (!isSettingRegistered(database, packageName, settingId)) {
            registerSetting(database, packageName, settingId, title, summary);
        } else {
            if (Internals.DEBUG) {
                Log.d(TAG, FILE_TAG + "already registered");
            }
        }
    }

    /**
     * Insert the settings in the database with default value.
     *
     * @param db The database.
     * @param packageName The name of the application
     * @param settingId The unique setting of the setting
     * @param title The string resource id
     * @param summary The string resource id
     */
    private void registerSetting(SQLiteDatabase db, String packageName,
            String settingId, int title, int summary) {
        // VALUE is not put, so the column default of 1 applies to every new row.
        ContentValues contentValues = new ContentValues();
        contentValues.put(AppSettingsColumns.PACKAGE_NAME, packageName);
        contentValues.put(AppSettingsColumns.SETTING_ID, settingId);
        contentValues.put(AppSettingsColumns.TITLE, title);
        contentValues.put(AppSettingsColumns.SUMMARY, summary);
        Uri insertUri = null;
        try {
            long id = db.insert(TABLE, null, contentValues);
            if (id != -1) {
                if (Internals.DEBUG) {
                    Log.d(TAG, FILE_TAG + "Setting registered");
                }
                insertUri = ContentUris.withAppendedId(CONTENT_URI, id);
                // Because registration runs inside query and update scans, observers can receive
                // an insert notification during what the caller sees as a read.
                getContext().getContentResolver().notifyChange(insertUri, null);
            } else {
                Log.e(TAG, FILE_TAG + "Insert failed for values=" + contentValues.toString());
            }
        } catch (SQLException e) {
            // Rethrown unchecked, so it leaves through whichever query or update started the scan.
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks if setting is already registered in the data base.
     *
     * @param database The data base to check in.
     * @param packageName The name of the package.
     * @param settingId The unique setting id.
     * @return <code>true</code> if the setting is registered in the data base.
     */
    private boolean isSettingRegistered(SQLiteDatabase database, String packageName, String settingId) {
        Cursor cursor = null;
        boolean isRegistered = false;
        try {
            // Matches the exact package/setting pair; with the UNIQUE constraint the count is 0 or
            // 1.
            cursor = database.query(TABLE, null, AppSettingsColumns.PACKAGE_NAME + " = ? AND "
                    + AppSettingsColumns.SETTING_ID + " = ?",
                    new String[] {
                            packageName, settingId
                    }, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                isRegistered = true;
            }
        } catch (SQLException e) {
            Log.w(TAG, FILE_TAG + "Failed to query " + CONTENT_URI.toString());
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isRegistered;
    }

}
