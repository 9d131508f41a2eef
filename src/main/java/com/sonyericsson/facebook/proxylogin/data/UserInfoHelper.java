/*
 * Fetches the signed-in user's name and square profile picture through proxies from
 * FacebookProxyHandler, stores them with UserInfoStorageHelper, and fills views from that storage.
 * downloadUserInfo runs on a new thread and downloads only when no name is stored. It reads the
 * "me" graph object and parses name and id, uses the id to fetch the picture, stores both, and
 * sends a sticky broadcast. setUsername and setUserProfileImage read storage on the AsyncTask
 * thread pool and touch their views only in onPostExecute on the UI thread. Each fetch creates its
 * own proxy and replaces that proxy's token listener with null when done.
 */
package com.sonyericsson.facebook.proxylogin.data;

import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.sonyericsson.facebook.proxy.FacebookProxy;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler to user info related commands
 */
public class UserInfoHelper {

    private static final String FILE_TAG = "UserInfoHelper: ";
    /**
     * Graph path of the current user's own profile object, from which "name" and "id" are read.
     */
    private static final String GRAPH_PATH_ME = "me";

    /**
     * Sent as a sticky broadcast, so a receiver that registers after the download still gets the
     * last one.
     */
    public static final String ACTION_FACEBOOK_DOWNLOAD_COMPLETE =
            "com.sonyericsson.facebook.proxylogin.DOWNLOAD_COMPLETE";

    public void downloadUserInfo(final Context context) {
        Thread downloadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // If current user name is empty then download user info
                    String userName = UserInfoStorageHelper.getUserName(context);
                    // getUserName returns "" when nothing is stored, so a stored name skips the
                    // network entirely.
                    if (userName.equals("")) {
                        UserInfo res = getUserInfo(context);
                        if (res != null) {
                            // Download profile picture and save to storage
                            res.userProfilePicture = getProfilePicture(context, res.userId);
                            storeUserInfo(context, res);

                            // Send intent so the Facebook button can be updated
                            Intent sendIntent = new Intent(ACTION_FACEBOOK_DOWNLOAD_COMPLETE);
                            // The broadcast is sent even when the picture is missing, as long as
                            // the user info parsed.
                            context.sendStickyBroadcast(sendIntent);
                        }
                    }
                } catch (Exception e) {
                    // Any failure ends the thread with nothing stored and no broadcast.
                    Log.w(LOG_TAG, FILE_TAG + "Failed to fetch user info", e);
                }
            }
        });

        // The work runs on its own thread because each createFacebookProxy call may block for up
        // to 30 s, and this path makes two of them.
        downloadThread.start();
    }

    public static void setUsername(final Context context, final TextView userNameView) {
        AsyncTask<Void, Void, String> getUserNameTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return UserInfoStorageHelper.getUserName(context);
            }

            @Override
            protected void onPostExecute(String userName) {
                // A null or empty name leaves the view's text and visibility unchanged.
                if (userName != null && !userName.equals("")) {
                    userNameView.setText(userName);
                    userNameView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Uses THREAD_POOL_EXECUTOR so this read runs in parallel with other AsyncTasks instead of
        // on the serial executor.
        getUserNameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void setUserProfileImage(final Context context,
            final ImageView userProfileImageView) {
        AsyncTask<Void, Void, Bitmap> getUserProfileImageTask = new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    return UserInfoStorageHelper.getUserProfileImage(context);
                }

                @Override
                protected void onPostExecute(Bitmap userProfileImage) {
                    // The bitmap is null when no file exists or it fails to decode, and the view
                    // keeps its current image.
                    if (userProfileImage != null) {
                        userProfileImageView.setImageBitmap(userProfileImage);
                    }
                }
        };

        getUserProfileImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handler to fetch and parse user info
     * @param context the context used to create the proxy
     * @return the parsed user info, or null if it could not be fetched
     */
    protected UserInfo getUserInfo(Context context) {
        FacebookProxy facebookProxy = null;
        UserInfo res = null;
        try {
            /* Fetch user info */
            facebookProxy = FacebookProxyHandler
                    .createFacebookProxy(context.getApplicationContext());
            // A null proxy means no valid token arrived in time; res then stays null.
            if (facebookProxy != null) {
                // No extra request parameters are passed. A null response is handled by
                // parseProfileResponse.
                String response = facebookProxy.getGraphRequest(GRAPH_PATH_ME, null);
                res = parseProfileResponse(response);
            }
        } catch (MalformedURLException e) {
            Log.w(LOG_TAG, FILE_TAG + "Invalid url", e);
        } catch (IOException e) {
            Log.w(LOG_TAG, FILE_TAG + "Failed to fetch user name", e);
        } finally {
            if (facebookProxy != null) {
                // Replaces the listener installed by createFacebookProxy with null, whether or not
                // the request succeeded.
                facebookProxy.setTokenListener(context.getApplicationContext(), null);
            }
        }
        return res;
    }

    protected Bitmap getProfilePicture(Context context, String userId) {
        FacebookProxy facebookProxy = null;
        Bitmap res = null;
        try {
            /* Fetch profile picture */
            facebookProxy = FacebookProxyHandler
                    .createFacebookProxy(context.getApplicationContext());
            if (facebookProxy != null) {
                // The id comes from the parsed profile and selects whose picture is returned.
                res = facebookProxy.getProfilePicture(userId, FacebookProxy.PictureType.SQUARE);
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, FILE_TAG + "Failed to fetch profile image", e);
        } finally {
            if (facebookProxy != null) {
                facebookProxy.setTokenListener(context.getApplicationContext(), null);
            }
        }
        return res;
    }

    /*
     * Parse profile json data
     */
    protected UserInfo parseProfileResponse(String response) {
        // The result object is created up front. Whether it is returned depends only on userId
        // being set.
        UserInfo res = new UserInfo();
        if (response != null) {
            try {
                JSONObject json = Util.parseJson(response);
                // "name" is read before "id". For a response like {"id":"5"}, getString("name")
                // throws JSONException, userId stays null and null is returned.
                res.userName = json.getString("name");
                res.userId = json.getString("id");
            } catch (JSONException e) {
                Log.w(LOG_TAG, FILE_TAG + "Failed to parse user name", e);
            } catch (FacebookError e) {
                Log.w(LOG_TAG, FILE_TAG + "Facebook error", e);
            }
        }
        // The id is read last, so without it the response was missing or incomplete.
        return res.userId != null ? res : null;
    }

    protected void storeUserInfo(Context context, UserInfo info) {
        // The name is stored first. The image call returns early when the picture is null.
        UserInfoStorageHelper.storeUserName(context, info.userName);
        UserInfoStorageHelper.storeUserProfileImage(context, info.userProfilePicture);
    }

    // Private data class
    static class UserInfo {
        public String userName;
        public String userId;
        public Bitmap userProfilePicture;
    }
}
