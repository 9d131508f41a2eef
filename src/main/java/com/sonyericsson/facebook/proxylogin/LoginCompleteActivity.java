/*
 * Shows the welcome screen after login: it starts a user-info download, builds either the split or
 * the single layout, and fills in the user's name and profile image from whatever is already
 * stored. The data arrives asynchronously, so a receiver for the DOWNLOAD_COMPLETE sticky
 * broadcast refreshes the same title and image when the download ends, and the screen is right
 * whichever finishes first. Two background tasks talk to the Graph API through a FacebookProxy:
 * one fetches the page's large profile picture, the other posts a like for that page. Their
 * results are kept in mIsLiked and mSonyMobileProfileImage so that setUpViews can rebuild the
 * screen after a configuration change without losing them.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sony.nfx.largescreen.util.MultiDisplayInfo;
import com.sonyericsson.facebook.proxy.FacebookProxy;
import com.sonyericsson.facebook.proxylogin.data.FacebookProxyHandler;
import com.sonyericsson.facebook.proxylogin.data.UserInfoHelper;
import com.sonyericsson.facebook.proxylogin.data.UserInfoStorageHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Activity shown when the Facebook login has completed.
 */
public class LoginCompleteActivity extends Activity {
    private static final String FILE_TAG = "LoginCompleteActivity";
    private static final String GRAPH_API_BASE_URL = "https://graph.facebook.com/";
    private static final String GRAPH_PATH_ME_LIKES = "me/likes";
    private static final String SONY_MOBILE_FACEBOOK_PAGE_ID = "35313373389";
    /**
     * Page address sent as the url parameter of the like post; it is built from the page id, so
     * the like and the profile picture always refer to the same page.
     */
    private static final String SONY_XPERIA_URL = "http://www.facebook.com/" + SONY_MOBILE_FACEBOOK_PAGE_ID;
    private static final String GRAPH_KEY_URL = "url";

    /**
     * Receiver for "sticky" broadcast. Updates UI elements in the activity to
     * show user related data.
     */
    private class FBDownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The name and image are read from storage, not from the intent's extras; the
            // broadcast only signals that they may now be present.
            if (intent.getAction().equals(UserInfoHelper.ACTION_FACEBOOK_DOWNLOAD_COMPLETE)) {
                TextView tv = (TextView) findViewById(R.id.login_complete_title);
                String FBUserName = UserInfoStorageHelper.getUserName(context);
                String welcome_title = context.getResources()
                        .getString(R.string.fbservice_welcome_screen_title, FBUserName);
                tv.setText(welcome_title);

                ImageView im = (ImageView) findViewById(R.id.profile_image);

                // findViewById returns null when the current layout has no profile image view, and
                // then the image step is skipped.
                if (im != null) {
                    UserInfoHelper.setUserProfileImage(context, im);
                }
                // Removing the sticky broadcast after use stops a later registration, such as a
                // new instance of this activity, from receiving the old completion event straight
                // away.
                context.removeStickyBroadcast(intent);
            }
        }
    }

    private FBDownloadCompleteReceiver mFBDownloadCompleteReceiver;
    private Button mDoneButton;
    /**
     * Set from the like post's response on the task's background thread; setUpViews reads it so
     * that a rebuilt layout keeps the liked state.
     */
    private boolean mIsLiked;
    private ImageView mFBLikeButton;
    /**
     * Cached page picture; once it is set, later download tasks return it without a network call,
     * so rebuilding the views reuses it.
     */
    private Bitmap mSonyMobileProfileImage;

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState If the activity is being re-initialized after
     *            previously being shut down then this Bundle contains the data
     *            it most recently supplied. Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The download starts before the views exist; setUpViews shows what is stored so far, and
        // the receiver updates it when the download completes.
        new UserInfoHelper().downloadUserInfo(this);

        setUpViews();

        // add receiver for sticky broadcast
        mFBDownloadCompleteReceiver = new FBDownloadCompleteReceiver();
        // If the completion broadcast was already sent as sticky, it is still delivered after this
        // registration, so a download that finished early is not missed.
        registerReceiver(
                mFBDownloadCompleteReceiver, new IntentFilter(UserInfoHelper.ACTION_FACEBOOK_DOWNLOAD_COMPLETE));
    }

    /**
     * Rebuilds the views for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflating again picks the split or single layout for the new configuration and restores
        // the title, image, page picture and like state from the fields and storage.
        setUpViews();
    }

    /**
     * Unregisters the download complete receiver.
     */
    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the receiver must not outlive the activity
        // whose views it updates.
        unregisterReceiver(mFBDownloadCompleteReceiver);
        super.onDestroy();
    }

    private void setUpViews() {
        // More than one display selects the split layout; see isSplitScreen.
        setContentView(isSplitScreen() ? R.layout.login_complete_split : R.layout.login_complete);

        // A new picture task starts on every rebuild, but it returns the cached bitmap when there
        // is one. THREAD_POOL_EXECUTOR runs it in parallel with other AsyncTasks instead of
        // queuing it behind them on the default serial executor.
        new SonyMobileProfileImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Update title. User name is loaded async so check if we already have
        // the data available.
        TextView tv = (TextView) findViewById(R.id.login_complete_title);
        // The receiver repeats this same formatting once the download finishes, so this call shows
        // only the name stored so far.
        String FBUserName = UserInfoStorageHelper.getUserName(this);
        String welcome_title = getResources().getString(R.string.fbservice_welcome_screen_title, FBUserName);
        tv.setText(welcome_title);

        // Update user image if already loaded.
        ImageView im = (ImageView) findViewById(R.id.profile_image);
        if (im != null) {
            UserInfoHelper.setUserProfileImage(this, im);
        }

        // Add listener for Done button.
        mDoneButton = (Button) findViewById(R.id.login_complete_done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Facebook like button
        mFBLikeButton = (ImageView) findViewById(R.id.sony_mobile_page_like_button);
        // When the page is already liked, the button shows the on image and gets no listener, so
        // this layout cannot start a second like post.
        if (mIsLiked) {
            mFBLikeButton.setImageDrawable(getResources().getDrawable(R.drawable.but_like_normal_on));
            mFBLikeButton.setClickable(false);
        } else {
            mFBLikeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    (new FacebookLikeAsyncTask()).execute();
                }
            });
        }
    }

    /**
     * Test if the activity is running in split screen mode.
     * 
     * @return boolean True if in split screen mode.
     */
    private boolean isSplitScreen() {
        boolean ret = false;

        try {
            MultiDisplayInfo info = MultiDisplayInfo.getInstance();
            // Two or more displays means split screen; for example, a count of 1 gives false.
            ret = info.getCount() > 1;
        } catch (NoClassDefFoundError e) {
            // MultiDisplayInfo is absent on some devices; the missing class at run time falls back
            // to the single layout.
            ret = false;
        }
        return ret;
    }

    /**
     * Posts the page url to me/likes and counts the like as done only when the response text is
     * exactly "true".
     */
    private class FacebookLikeAsyncTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void... args) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(GRAPH_KEY_URL, SONY_XPERIA_URL));

            FacebookProxy fb = null;
            try {
                fb = FacebookProxyHandler.createFacebookProxy(getApplicationContext());
                if (fb != null) {
                    // A null response leaves mIsLiked as it was.
                    String response = fb.post(GRAPH_API_BASE_URL + GRAPH_PATH_ME_LIKES, params);
                    if (response != null) {
                        mIsLiked = response.equals("true");
                    }
                }

            } catch (MalformedURLException e) {
                // On an exception the post counts as not done: mIsLiked keeps its earlier value
                // and that value is returned.
                Log.w(LOG_TAG, e.getMessage(), e);
            } catch (IOException e) {
                Log.w(LOG_TAG, e.getMessage(), e);
            } finally {
                // The token listener is cleared whether the post succeeded or threw.
                if (fb != null) {
                    // Unregister the TokenListener
                    fb.setTokenListener(getApplicationContext(), null);
                }
            }

            return mIsLiked;
        }

        protected void onPostExecute(Boolean result) {
            // Views are touched only while the activity is not finishing; after a failed like the
            // button keeps its listener, so the user can try again.
            if (!isFinishing()) {
                // If the activity isn't closing. Update UI

                // Set the button color
                if (mIsLiked) {
                    mFBLikeButton.setImageDrawable(getResources().getDrawable(R.drawable.but_like_normal_on));
                    mFBLikeButton.setClickable(false);
                }
            } else {
                if (Internals.DEBUG) {
                    Log.d(LOG_TAG, "LoginCompleteActivityPermissionsRetrievalTask: Activity finishing, don't bother");
                }
            }
        }
    }

    /**
     * Loads the page's large profile picture once and shows it in the page image view.
     */
    private class SonyMobileProfileImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

        protected Bitmap doInBackground(Void... args) {

            // When a bitmap is already cached, no proxy is created and the cached image is
            // returned.
            if (mSonyMobileProfileImage == null) {

                FacebookProxy fb = null;
                try {

                    fb = FacebookProxyHandler.createFacebookProxy(getApplicationContext());
                    if (fb != null) {
                        // Fetches the picture for the page id in the LARGE size; on an IOException
                        // the field stays null and no image is shown.
                        mSonyMobileProfileImage = fb.getProfilePicture(
                                SONY_MOBILE_FACEBOOK_PAGE_ID, FacebookProxy.PictureType.LARGE);
                    }
                } catch (IOException e) {
                    Log.w(LOG_TAG, e.getMessage(), e);
                } finally {
                    if (fb != null) {
                        // Unregister the TokenListener
                        fb.setTokenListener(getApplicationContext(), null);
                    }
                }
            }

            return mSonyMobileProfileImage;
        }

        protected void onPostExecute(Bitmap result) {
            if (!isFinishing()) {
                // If the activity isn't closing. Update UI

                // Show the page profile image
                if (result != null) {
                    // The view is looked up when the task completes, so after a rebuild it targets
                    // the view in the current layout, not the one that existed when the task
                    // started.
                    ImageView sonyMobileProfileImageView = (ImageView) findViewById(R.id.sony_mobile_profile_image);
                    mSonyMobileProfileImage = result;
                    sonyMobileProfileImageView.setImageBitmap(mSonyMobileProfileImage);
                }
            } else {
                if (Internals.DEBUG) {
                    Log.d(LOG_TAG, "LoginCompleteActivityPermissionsRetrievalTask: Activity finishing, don't bother");
                }
            }
        }
    }
}
