/*
 * Holds one app setting, identified by package name and setting id, plus a mutable title, summary
 * and on/off value. Equality and hashing use only the two identifiers, which lets the provider
 * remove a stored pair from its cleanup list by building a fresh instance. Instances travel as
 * Parcelables, so writeToParcel and the private parcel constructor must agree on field order and
 * array lengths.
 */
package com.sonyericsson.facebook.proxylogin.appsettings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class holding settings information.
 */
public class Setting implements Parcelable {

    /**
     * The creator.
     */
    public static final Creator<Setting> CREATOR = new Creator<Setting>() {

        @Override
        public Setting createFromParcel(Parcel source) {
            return new Setting(source);
        }

        @Override
        public Setting[] newArray(int size) {
            return new Setting[size];
        }
    };

    /**
     * The title of the setting.
     */
    private String mTitle;
    /**
     * The summary of the setting.
     */
    private String mSummary;
    /**
     * The value of the setting.
     */
    private boolean mValue;
    /**
     * The unique setting id of the setting.
     */
    private final String mSettingId;
    /**
     * The package name.
     */
    private final String mPackageName;

    /**
     * Creates a new instance of the Setting class.
     *
     * @param packageName The name of the package.
     * @param settingId The unique setting id.
     */
    public Setting(String packageName, String settingId) {
        // Both must be non-null, since equals and hashCode call methods on them directly; title
        // and summary start null and value false.
        mSettingId = settingId;
        mPackageName = packageName;
    }

    /**
     * Gets the setting id.
     *
     * @return The setting id.
     */
    public String getSettingId() {
        return mSettingId;
    }

    /**
     * Gets the package name.
     *
     * @return The package name.
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Sets the title string for this setting.
     *
     * @param title The title string.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Gets the title string for this setting.
     *
     * @return The title string.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets the summary string for this setting.
     *
     * @param summary The summary string.
     */
    public void setSummary(String summary) {
        mSummary = summary;
    }

    /**
     * Gets the summary string for this setting.
     *
     * @return The summary string.
     */
    public String getSummary() {
        return mSummary;
    }

    /**
     * Sets the value for this setting.
     *
     * @param value The value.
     */
    public void setValue(boolean value) {
        mValue = value;
    }

    /**
     * Checks the value for this setting.
     *
     * @return <code>true</code> if setting is activated.
     */
    public boolean getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object obj) {
        // Starts true so the identity case needs no further check; any non-Setting, null included,
        // is unequal.
        boolean equals = true;
        if (obj != this) {
            if (obj instanceof Setting) {
                Setting setting = (Setting) obj;
                if (!setting.mSettingId.equals(mSettingId)
                        || !setting.mPackageName.equals(mPackageName)) {
                    equals = false;
                }
            } else {
                equals = false;
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Combines setting id and then package name, the same fields equals compares, so equal
        // settings always share a hash.
        return 31 * (17 * 31 + mSettingId.hashCode()) + mPackageName.hashCode();
    }

    @Override
    public String toString() {
        return "packageName=" + mPackageName + " settingId=" + mSettingId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings go first as a four-element array ordered settingId, packageName, title, summary,
        // then the value as a one-element boolean array.
        dest.writeStringArray(new String[] {
                mSettingId, mPackageName, mTitle, mSummary
        });
        dest.writeBooleanArray(new boolean[] {
                mValue
        });
    }

    /**
     * Create a new instance of the Setting class from a parcel.
     *
     * @param source The parcel with the data.
     */
    private Setting(Parcel source) {
        // readStringArray and readBooleanArray fill arrays sized here, so these lengths of 4 and 1
        // must equal what writeToParcel wrote or reading fails.
        String[] stringArr = new String[4];
        source.readStringArray(stringArr);
        boolean[] boolArr = new boolean[1];
        source.readBooleanArray(boolArr);
        // Indices follow the write order: 0 setting id, 1 package name, 2 title, 3 summary.
        mSettingId = stringArr[0];
        mPackageName = stringArr[1];
        mTitle = stringArr[2];
        mSummary = stringArr[3];
        mValue = boolArr[0];
    }
}
