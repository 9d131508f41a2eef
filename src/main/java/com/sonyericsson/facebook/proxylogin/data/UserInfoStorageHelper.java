package com.sonyericsson.facebook.proxylogin.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class UserInfoStorageHelper {

    private static final String SHARED_PREF_USER_INFO = "user_name";
    private static final String SHARED_PREF_USER_NAME = "user_info";
    private static final String USER_PROFILE_FILENAME = "profile_image.png";

    /**
     * Stores the user name in shared preferences.
     *
     * @param context the application context
     * @param userName the user name to store
     */
    public static void storeUserName(Context context, String userName) {
        SharedPreferences pref = context.getSharedPreferences(
                SHARED_PREF_USER_INFO, Context.MODE_PRIVATE);
        pref.edit().putString(SHARED_PREF_USER_NAME, userName).apply();
    }

    /**
     * Returns the current user name
     *
     * @param context the application context
     * @return the user name or empty string if no user name exists
     */
    public static String getUserName(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                SHARED_PREF_USER_INFO, Context.MODE_PRIVATE);
        return pref.getString(SHARED_PREF_USER_NAME, "");
    }

    /**
     * Clears the stored user name.
     *
     * @param context the application context
     */
    public static void clearUserName(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                SHARED_PREF_USER_INFO, Context.MODE_PRIVATE);
        pref.edit().clear().apply();
    }

    /**
     * Stores user profile image in internal storage.
     *
     * @param context the application context
     * @param userProfileImage the image to store; null, when the download failed, stores nothing
     */
    public static void storeUserProfileImage(Context context, Bitmap userProfileImage) {
        if (userProfileImage == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(USER_PROFILE_FILENAME, Context.MODE_PRIVATE);
            userProfileImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes user profile image from internal storage.
     *
     * @param context the application context
     */
    public static void clearUserProfileImage(Context context) {
        context.deleteFile(USER_PROFILE_FILENAME);
    }

    /**
     * @param context the application context
     * @return the current user profile image
     */
    public static Bitmap getUserProfileImage(Context context) {
        File filePath = context.getFileStreamPath(USER_PROFILE_FILENAME);
        return BitmapFactory.decodeFile(filePath.getAbsolutePath());
    }

}
