/*
 * Exercises AppSettingsProvider through the content resolver. It covers the MIME type, insert,
 * query, update and delete over rows keyed by package name and setting id. row builds the smallest
 * insert values, and rows reads the whole table as "package/setting=value" strings. The scan test
 * expects that reading the table holds only settings that are declared, permitted, titled and have
 * a non-empty id. The last test round-trips a Setting through a Parcel and checks that its
 * equality rests on its two ids.
 */
package com.sonyericsson.facebook.proxylogin.appsettings;

import static com.sonyericsson.facebook.proxylogin.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.sonyericsson.facebook.proxylogin.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsProviderTest {

    private final ContentResolver mResolver = app().getContentResolver();

    private static ContentValues row(final String pkg, final String settingId) {
        final ContentValues values = new ContentValues();
        values.put("package_name", pkg);
        values.put("setting_id", settingId);
        values.put("title", 1);
        return values;
    }

    /** Each row as "package/setting=value", after a full scan. */
    private List<String> rows() {
        final List<String> rows = new ArrayList<String>();
        try (Cursor c = mResolver.query(AppSettingsProvider.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("package_name")) + "/"
                        + c.getString(c.getColumnIndex("setting_id")) + "=" + c.getInt(c.getColumnIndex("value")));
            }
        }
        return rows;
    }

    @Test
    public void storesRowsThroughTheResolver() {
        assertEquals(AppSettingsProvider.TYPE, mResolver.getType(AppSettingsProvider.CONTENT_URI));
        assertNotNull(mResolver.insert(AppSettingsProvider.CONTENT_URI, row("a", "s")));
        // A second insert of the same package and setting pair returns null, so that pair stays
        // unique.
        assertEquals(null, mResolver.insert(AppSettingsProvider.CONTENT_URI, row("a", "s")));
        try (Cursor c = mResolver.query(AppSettingsProvider.CONTENT_URI, new String[] {"value"},
                "setting_id = ?", new String[] {"s"}, null)) {
            assertTrue(c.moveToFirst());
            // No value was given at insert, and the row reads back 1.
            assertEquals(1, c.getInt(0));
        }
        // delete returns the number of rows removed: the single row for package "a".
        assertEquals(1, mResolver.delete(AppSettingsProvider.CONTENT_URI, "package_name = ?", new String[] {"a"}));
    }

    @Test
    public void scanRegistersOnlyPermittedWellDeclaredSettings() {
        Host.declareSetting("com.example.ok", "share", android.R.string.ok, true);
        Host.declareSetting("com.example.denied", "share", android.R.string.ok, false);
        Host.declareSetting("com.example.notitle", "share", null, true);
        Host.declareSetting("com.example.noid", "", android.R.string.ok, true);
        // This row belongs to a package that declared nothing.
        mResolver.insert(AppSettingsProvider.CONTENT_URI, row("com.example.gone", "old"));
        final List<String> expected = new ArrayList<String>();
        expected.add("com.example.ok/share=1");
        // Of four declarations only com.example.ok survives; denied, untitled and id-less ones are
        // dropped, and the inserted com.example.gone row is gone too.
        assertEquals(expected, rows());
    }

    @Test
    public void updateOfAnUnscannedSettingScansAndRetries() {
        Host.declareSetting("com.example.ok", "share", android.R.string.ok, true);
        final ContentValues off = new ContentValues();
        off.put("value", false);
        // No row exists yet for this setting, but the update still reports 1 and the row then
        // reads 0, so the update scanned the declarations and retried.
        assertEquals(1, mResolver.update(AppSettingsProvider.CONTENT_URI, off,
                "package_name = ? AND setting_id = ?", new String[] {"com.example.ok", "share"}));
        assertEquals("com.example.ok/share=0", rows().get(0));
        // A package with no declaration gives nothing to retry against, and 0 rows change.
        assertEquals(0, mResolver.update(AppSettingsProvider.CONTENT_URI, off,
                "package_name = ?", new String[] {"com.example.none"}));
    }

    @Test
    public void settingTravelsAsParcelAndIsKnownByItsIds() {
        final Setting setting = new Setting("p", "s");
        setting.setTitle("Title");
        setting.setValue(true);
        final Parcel parcel = Parcel.obtain();
        setting.writeToParcel(parcel, 0);
        // Reading starts from where writing ended unless the position is reset to 0.
        parcel.setDataPosition(0);
        final Setting copy = Setting.CREATOR.createFromParcel(parcel);
        assertEquals("p", copy.getPackageName());
        assertEquals("s", copy.getSettingId());
        assertEquals("Title", copy.getTitle());
        // The summary was never set and comes back null.
        assertEquals(null, copy.getSummary());
        assertTrue(copy.getValue());

        // Equality and hashCode depend only on package name and setting id. A fresh Setting with
        // no title or value equals the copy, and changing either id breaks it.
        assertEquals(new Setting("p", "s"), copy);
        assertEquals(new Setting("p", "s").hashCode(), copy.hashCode());
        assertNotEquals(new Setting("p", "other"), copy);
        assertNotEquals(new Setting("other", "s"), copy);
        assertFalse(copy.equals("p"));
    }
}
