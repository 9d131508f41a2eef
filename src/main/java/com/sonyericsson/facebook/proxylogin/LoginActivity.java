/*
 * Runs the Facebook login flow. After a connectivity check, the traffic-cost disclaimer setting is
 * read off the main thread, from the customization provider first and then from the bundled XML.
 * It then shows a disclaimer dialog. Accepting clears cookies and looks up the application id,
 * then sends an ordered broadcast that gathers permissions from other receivers. The Facebook
 * instance is created lazily through runFacebookTask and asked to authorize. The authorization
 * result returns through onActivityResult into the DialogListener callbacks, which ensure an
 * account exists, broadcast the token to FacebookTokenManager, set the activity result and finish.
 * mFacebook, mPermissions and mShowTrafficCostInfo are the state shared along this path.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.velnenor.facebook.proxylogin.credentials.KeyStoreFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Activity that handles the Facebook login.
 */
public class LoginActivity extends Activity implements Facebook.DialogListener {
    /**
     * Result code returned when the login fails.
     */
    public static final int RESULT_ERROR = RESULT_FIRST_USER;

    /**
     * Action for showing the auto sync dialog.
     */
    public static final String AUTOSYNC_DIALOG_ACTION = "com.sonyericsson.facebook.proxylogin"
            + ".action.SHOW_AUTO_SYNC_DIALOG";
    /**
     * Prefix added to every message logged under the "SomcFbProxy" tag.
     */
    @SuppressWarnings("hiding")
    private static final String FILE_TAG = "LoginActivity: ";

    /**
     * Passed to showDialog. onCreateDialog ignores the id and always builds the disclaimer.
     */
    private static final int DISCLAIMER_DIALOG_ID = 0;

    /**
     * Used both for authorize and for finishActivity in onDestroy, so the authorization activity
     * started under it is closed together with this one.
     */
    private static final int REQUEST_CODE = 17;

    /**
     * Base URI of the customization provider; readCMZTrafficInfoSettings appends this package's
     * name as the last path segment.
     */
    private static final String CONTENT_URI_CMZ =
        "content://com.sonyericsson.provider.customization/settings";

    /**
     * Value of the "key" attribute that parseShowTrafficCostSetting looks for on setting elements.
     */
    private static final String DEFAULT_TRAFFIC_DISCLAIMER_SETTING =
            "show-traffic-cost-disclaimer-info";

    /**
     * Element name whose text holds a setting value.
     */
    @SuppressWarnings("hiding")
    private static final String TAG_SETTING = "setting";

    /**
     * Added to every permission set gathered by PermissionReceiver, whatever the receivers
     * returned.
     */
    private static final String OFFLINE_ACCESS_PERMISSION = "offline_access";

    /**
     * Null until runFacebookTask's background creation finishes, so every use goes through
     * runFacebookTask.
     */
    private Facebook mFacebook;

    /**
     * Sorted, duplicate-free permissions built by PermissionReceiver; saved and restored so a
     * recreated activity can init Facebook with them.
     */
    private String[] mPermissions;

    /**
     * Starts true and is overwritten by ReadTrafficCostSettingsTask just before the disclaimer is
     * shown; it picks the dialog message.
     */
    private boolean mShowTrafficCostInfo = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onCreate");
        }
        super.onCreate(savedInstanceState);

        // Without a connected network the flow ends at once with RESULT_ERROR. Otherwise the
        // settings task runs, and its completion opens the disclaimer.
        if (!networkAvailable(this)) {
            handleError(R.string.fbservice_network_error_toast);
        } else {
            new ReadTrafficCostSettingsTask().execute();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onActivityResult");
        }
        // The result of the authorization activity started with REQUEST_CODE is handed to the
        // Facebook instance, which reports back through onComplete, onFacebookError, onError or
        // onCancel. If the activity is already finishing, runFacebookTask drops it.
        super.onActivityResult(requestCode, resultCode, data);

        /*
         *  Must be within runnable since this may occur before we have an mFacebook
         *  instance.
         */
        runFacebookTask(new Runnable() {
            @Override
            public void run() {
                mFacebook.authorizeCallback(requestCode,
                        resultCode,
                        data);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Store list of permissions needed, in case activity needs to be restarted.
        if (mPermissions != null) {
            // Same key that onRestoreInstanceState reads; nothing is stored before permissions are
            // gathered.
            outState.putStringArray("permissions", mPermissions);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // If the key is absent, mPermissions stays null.
        if (savedInstanceState.containsKey("permissions")) {
            mPermissions = savedInstanceState.getStringArray("permissions");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onPause");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onRestart");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onResume");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onStart");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onStop");
        }
    }

    @Override
    protected void onDestroy() {
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onDestroy");
        }

        // Closing the activity started under REQUEST_CODE keeps it from outliving this one. The
        // auth dialog is dismissed only when an instance was created.
        finishActivity(REQUEST_CODE);
        if (mFacebook != null) {
            mFacebook.dismissAuthDialog();
        }

        super.onDestroy();
    }

    @Override
    public void onComplete(Bundle values) {
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "onComplete");
        }
        // A missing bundle or token counts as a failed login. This branch sends no token
        // broadcast.
        if (values == null || values.getString("access_token") == null) {
            Toast.makeText(this, R.string.fbservice_login_failed_txt, Toast.LENGTH_SHORT)
            .show();
            setResult(RESULT_ERROR);
        } else {
            String token = values.getString("access_token");
            // A token equal to the stored one needs no account work or broadcast and still returns
            // RESULT_OK.
            if (FacebookTokenManager.isAccessTokenAvailable(this)
                    && token.equals(FacebookTokenManager.retrieveTokenFromStorage(this))) {
                if (Internals.DEBUG) {
                    Log.d(LOG_TAG,
                            FILE_TAG
                                    + "Token is the same as the one we've got, nothing more to do");
                }
                setResult(Activity.RESULT_OK);
            } else {
                // The account must exist before the token is broadcast. If it cannot be added, the
                // broadcast carries the token extra with a null value, unlike handleError, which
                // sends no extra.
                boolean accountCreated = createSemcAccount(this);
                if (!accountCreated) {
                    sendResultBroadcast(Internals.EXTRA_TOKEN,
                            null);
                    Toast.makeText(this, R.string.fbservice_login_failed_txt, Toast.LENGTH_SHORT)
                    .show();
                    setResult(RESULT_ERROR);
                } else {
                    sendResultBroadcast(Internals.EXTRA_TOKEN,
                            token);
                    // The caller may ask for the login complete activity not to be started.
                    boolean suppressLoginComplete = getIntent().getBooleanExtra (
                            "com.sonyericsson.facebook.intent.extra.SUPPRESS_LOGIN_COMPLETE",
                            false);
                    if (!suppressLoginComplete) {
                        Intent completeIntent =
                            new Intent(
                                    "com.sonyericsson.facebook.proxylogin.action.COMPLETE");
                        startActivity(completeIntent);
                    }

                    setResult(Activity.RESULT_OK);
                }
            }
        }
        // Reached in every branch, so each outcome sets a result and closes the activity.
        finish();
    }

    /**
     * Creates sony account within Accounts & sync setting.
     *
     * @param context
     *            Context to relate to.
     * @return false if the account could not be added, true otherwise
     */
    private boolean createSemcAccount(Context context) {
        // Starts true so an already existing account counts as success; only a failed
        // addAccountExplicitly makes it false.
        boolean result = true;
        AccountManager am = AccountManager.get(context);
        if (AccountHelper.getInstance().getSemcAccount(context) == null) {
            String accountName = context.getResources().getString(
                    R.string.default_account_name);
            String accountType = context.getResources().getString(
                    R.string.account_type);

            Account account = new Account(accountName, accountType);
            // The account is added with no password and no user data.
            result = am.addAccountExplicitly(account, null, null);
            if (!result) {
                Log.w(LOG_TAG, FILE_TAG + "Could not add account");
            }
        }

        return result;
    }

    @Override
    public void onFacebookError(FacebookError e) {
        Log.w(LOG_TAG, FILE_TAG + "Facebook error: " + e);
        // Both Facebook and dialog errors share the generic toast and the error path in
        // handleError.
        handleError(R.string.fbservice_generic_error_toast);
    }

    @Override
    public void onError(DialogError e) {
        Log.w(LOG_TAG, FILE_TAG + "Dialog error: " + e);
        handleError(R.string.fbservice_generic_error_toast);
    }

    @Override
    public void onCancel() {
        handleCancel();
    }

    /**
     * Handle operation cancelled. Common termination routine.
     */
    private void handleCancel() {
        Log.i(LOG_TAG, FILE_TAG + "Operation canceled");
        // Unlike handleError, cancelling sends no STORE_TOKEN broadcast.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void handleError(int errorMessageResourceId) {
        Toast.makeText(this, errorMessageResourceId, Toast.LENGTH_SHORT)
        .show();
        // No extra name is passed, so the broadcast carries no token extra at all.
        sendResultBroadcast(null, null);
        setResult(RESULT_ERROR);
        finish();
    }

    /**
     * Store result as broadcast.
     *
     * @param extraName
     *            Name of intent extra, null if there shouldn't be one
     * @param extraValue
     *            Value for the extra
     */
    private void sendResultBroadcast(String extraName, String extraValue) {
        Intent intent = new Intent(Internals.ACTION_STORE_TOKEN);

        // The explicit class sends the intent only to FacebookTokenManager. The permission
        // argument requires that receiver to hold the FACEBOOK permission.
        intent.setClass(this, FacebookTokenManager.class);
        if (extraName != null) {
            intent.putExtra(extraName, extraValue);
        }
        sendBroadcast(intent, Manifest.permission.FACEBOOK);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "showTrafficDialog");
        }

        // The id is not checked; every dialog this activity creates is the disclaimer.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.fbservice_disclaimer_title);

        b.setIcon(R.drawable.facebook_popup_title_icn);
        // mShowTrafficCostInfo must already be set, which
        // ReadTrafficCostSettingsTask.onPostExecute does before calling showDialog.
        if (mShowTrafficCostInfo) {
            b.setMessage(getString(R.string.fbservice_disclamer_message));
        } else {
            b.setMessage(getString(R.string.ts_facebook_disclamer_no_traffic_cost_message));
        }
        b.setPositiveButton(R.string.gui_accept_terms_txt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        allowDataTraffic(true);
                    }
                });
        b.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        allowDataTraffic(false);
                    }
                });
        // Dismissing with back counts as declining, the same as the negative button.
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                allowDataTraffic(false);
            }
        });

        return b.create();
    }

    /*
     * We need to use two different methods to fetch information on whether to show Traffic Cost
     * dialog or not. The default setting is an application resource, while the customized one
     * is read from a content provider.
     */
    private boolean readDefaultShowTrafficInfoSettings() throws SettingsException {
        // Only a missing resource is converted here; parse problems are already turned into
        // SettingsException by parseShowTrafficCostSetting.
        XmlResourceParser xmlResParser = null;
        try {
            xmlResParser = getResources().getXml(R.xml.default_settings);
            return parseShowTrafficCostSetting(xmlResParser);
        } catch (Resources.NotFoundException e) {
            throw new SettingsException();
        } finally {
            if (xmlResParser != null) {
                xmlResParser.close();
            }
        }
    }

    private boolean readCMZTrafficInfoSettings() throws SettingsException {
        InputStream is = null;
        try {
            // Builds the base URI followed by one path segment with this package's name, and opens
            // it through the content resolver.
            Uri uri =
                    Uri.parse(CONTENT_URI_CMZ).buildUpon()
                            .appendPath(getPackageName()).build();
            is = getContentResolver().openInputStream(uri);
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser determine the encoding from the stream.
            xpp.setInput(is, null);
            return parseShowTrafficCostSetting(xpp);
        } catch (XmlPullParserException e) {
            throw new SettingsException();
        } catch (FileNotFoundException e) {
            throw new SettingsException();
        } finally {
            // The stream is closed after success and failure alike. A failing close is only logged
            // and does not replace the returned value or the thrown exception.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException", e);
                }
            }
        }
    }

    /**
     * Walks the parser events until the first setting element whose key matches and whose next
     * event is TEXT, and returns Boolean.parseBoolean of that text. Text "true" in any case gives
     * true; "false", "yes" or anything else gives false. Reaching the end without a match throws
     * SettingsException. Any exception during parsing is also rethrown as SettingsException,
     * including a setting element with text but no key attribute, because key is then null.
     */
    protected static boolean parseShowTrafficCostSetting(XmlPullParser xmlResParser)
            throws SettingsException {
        try {
            for (int eventType = xmlResParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xmlResParser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xmlResParser.getName().equals(TAG_SETTING)) {
                       String key = xmlResParser.getAttributeValue(null, "key");
                       // next() consumes the element's text event even when the key differs, so
                       // the loop's own next() continues after it.
                       if (xmlResParser.next() == XmlPullParser.TEXT &&
                           key.equals(DEFAULT_TRAFFIC_DISCLAIMER_SETTING)) {
                            String value = xmlResParser.getText();
                            return Boolean.parseBoolean(value);
                        }
                    }
                }
            }
            throw new SettingsException();
        } catch (Exception e) {
            throw new SettingsException();
        }
    }

    /**
     * Handle return value from traffic warning message. Callback from
     * the disclaimer dialog.
     *
     * @param result
     *            true if traffic is allowed, else false.
     */
    protected void allowDataTraffic(boolean result) {
        // Accepting starts the background retrieval of the application id. Declining ends the
        // activity with RESULT_CANCELED through handleCancel.
        if (result) {
            /* Step 1: Retrieve clientId from application signing keystore */
            new PermissionsRetrievalTask().execute();
        } else {
            if (Internals.DEBUG) {
                Log.d(LOG_TAG, FILE_TAG + " disclaimer not accepted, cancelling");
            }
            handleCancel();
        }
    }


    /**
     * Checks whether there is network connectivity or not.
     *
     * @param context
     *            Context to use
     * @return true if network available, false otherwise
     */
    private boolean networkAvailable(Context context) {
        // Stays false when there is no ConnectivityManager or no active network; otherwise it
        // reports whether the active network is connected.
        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                result = networkInfo.isConnected();
            }
        }
        return result;
    }

    private class PermissionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The result extras start as the empty list put in by PermissionsRetrievalTask, and
            // receivers of the ordered broadcast add to it. The TreeSet removes duplicates and
            // sorts. For example, ["read_stream", "email", "read_stream"] becomes [email,
            // offline_access, read_stream] once offline access is added.
            Set<String> unique = new TreeSet<String>(getResultExtras(true)
                    .getStringArrayList("com.sonyericsson.facebook.intent.extra.PERMISSONS"));
            // Always ask for offline access
            unique.add(OFFLINE_ACCESS_PERMISSION);
            mPermissions = unique.toArray(new String[unique.size()]);

            if (Internals.DEBUG) {
                Log.d(LOG_TAG, FILE_TAG + "perm: " + unique);
            }

            /*
             *  Must be within runnable since this may occur before we have an mFacebook
             *  instance.
             */
            runFacebookTask(new Runnable() {
                @Override
                public void run() {
                    if (mPermissions != null && mPermissions.length != 0) {
                        // A token that is already stored ends the flow with RESULT_OK and no
                        // authorization.
                        if (FacebookTokenManager.isAccessTokenAvailable(LoginActivity.this)) {
                            if (Internals.DEBUG) {
                                Log.d(LOG_TAG, FILE_TAG
                                        + "Access token is already available, no need to continue "
                                        + "with authentication");
                            }
                            LoginActivity.this.setResult(Activity.RESULT_OK);
                            LoginActivity.this.finish();
                        } else {
                            // Authorizing under REQUEST_CODE makes the result arrive through
                            // onActivityResult, which passes it on to authorizeCallback.
                            mFacebook.authorize(LoginActivity.this, mPermissions, REQUEST_CODE,
                                    LoginActivity.this);
                        }
                    } else {
                        Log.e(LOG_TAG, FILE_TAG + "Failed to get list of app permissions!");
                        handleError(R.string.fbservice_generic_error_toast);
                    }
                }
            });
        }
    }

    /**
     * Retrieves application id and permissions needed
     */
    private class PermissionsRetrievalTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... arg0) {

            /*
             * Ensure cookies are cleared. Otherwise old session data may be
             * incorrectly used.
             */
            try {
                // A failure to clear cookies is only logged, and the flow continues with the
                // application id lookup.
                Util.clearCookies(LoginActivity.this);
            } catch (IllegalStateException ise) {
                // Thrown when the cookie manager is not initialized
                Log.e(LOG_TAG, "Exception while trying to clear " +
                        "cookies.", ise);
            }

            // The key store lookup runs off the main thread; its result reaches onPostExecute.
            return getApplicationId(getApplicationContext());
        }

        @Override
         protected void onPostExecute(String appId) {
            // If the activity finished meanwhile, for example after a cancel, no broadcast is
            // sent.
            if (!isFinishing()) {

                if (appId == null) {
                    Log.w(LOG_TAG, FILE_TAG + "appId is null");
                    handleError(R.string.fbservice_generic_error_toast);
                } else {
                    // Initial result extras with an empty list under the PERMISSONS key, which
                    // receivers holding the FACEBOOK permission add to before PermissionReceiver
                    // reads it.
                    Bundle extras = new Bundle(1);
                    extras.putStringArrayList("com.sonyericsson.facebook.intent.extra.PERMISSONS",
                            new ArrayList<String>());
                    sendOrderedBroadcast(
                            new Intent("com.sonyericsson.facebook.intent.action.QUERY_PERMISSIONS"),
                            Manifest.permission.FACEBOOK,
                            new PermissionReceiver(), null, 0, null, extras);
                }
            } else if (Internals.DEBUG){
                Log.d(LOG_TAG, FILE_TAG + "PermissionsRetrievalTask: Activity finishing, "
                        + "don't bother");
            }
        }
    }

    private class ReadTrafficCostSettingsTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void... params) {
            // If both sources fail, the default true is kept and the disclaimer shows the
            // traffic-cost message.
            boolean showTrafficInfo = true;

            boolean custFileExists = true;

            try {
                // The customized setting takes precedence; the bundled default is read only when
                // the customized one cannot be read.
                showTrafficInfo = readCMZTrafficInfoSettings();
            } catch (SettingsException e) {
                custFileExists = false;
                Log.e(LOG_TAG, FILE_TAG
                        + "Not able to read customized settings");
            }

            if (!custFileExists) {
                try {
                    showTrafficInfo = readDefaultShowTrafficInfoSettings();
                } catch (SettingsException e) {
                    Log.e(LOG_TAG, FILE_TAG
                            + "Not able to read default settings");
                }
            }

            return showTrafficInfo;
        }

        @Override
         protected void onPostExecute(Boolean showTrafficInfo) {
            // Set before showDialog so onCreateDialog sees the value that was read.
            mShowTrafficCostInfo = showTrafficInfo.booleanValue();

            if (!isFinishing()) {
                LoginActivity.this.showDialog(DISCLAIMER_DIALOG_ID);
            } else if (Internals.DEBUG){
                Log.d(LOG_TAG, FILE_TAG + "PermissionsRetrievalTask: Activity finishing, "
                        + "don't bother");
            }
        }

    }

    /**
     * Retrieves Facebook application information
     *
     * @param context
     *            the Android context to use
     * @throws IllegalArgumentException
     *             if context is null
     * @return Client id used by Facebook
     */
    private String getApplicationId(Context context) {
        if (Internals.DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "getApplicationId");
        }
        // The null check gives a clear failure before the key store is asked.
        if (context == null) {
            throw new IllegalArgumentException("context = null");
        }
        // The id is looked up under the runtime class's fully qualified name. The flow calls this
        // twice: once in PermissionsRetrievalTask and again when runFacebookTask creates the
        // instance.
        return KeyStoreFactory.create(context).getKey(getClass().getName());
    }

    /**
     * Submit or queue up a facebook task.
     * This should be called before trying to use mFacebook,
     * since it may not be instantiated yet.
     * If the activity is in the process of finishing, tasks will _not_ be scheduled.
     * @param task the task to run or queue.
     */
    private void runFacebookTask(final Runnable task) {
        // When finishing, the task is dropped. When an instance exists, the task runs
        // synchronously on the caller's thread. Otherwise the instance is built in the background,
        // and the task runs afterwards on the main thread.
        if (!isFinishing()) {
            if (mFacebook != null) {
                task.run();
            } else {
                new AsyncTask<Void, Void, Facebook>() {
                    @Override
                    protected Facebook doInBackground(Void...args) {
                        return FacebookFactory.getInstance(
                                getApplicationId(getApplicationContext()));
                    }

                    @Override
                    protected void onPostExecute(Facebook result) {
                        if (!isFinishing()) {
                            mFacebook = result;
                            // init takes mPermissions as they are at this moment; after a restart
                            // they come from the saved instance state.
                            mFacebook.init(LoginActivity.this, LoginActivity.this, mPermissions);
                            task.run();
                        } else if (Internals.DEBUG){
                            Log.d(LOG_TAG, FILE_TAG + "PermissionsRetrievalTask: Activity "
                                    + "finishing, don't bother");
                        }
                    }
                }.execute();
            }
        } else if (Internals.DEBUG){
            Log.d(LOG_TAG, FILE_TAG + "PermissionsRetrievalTask: Activity finishing, "
                    + "don't bother");
        }
    }

    /**
     * Checked signal that a settings source could not be read or lacks the setting; it carries no
     * message or cause.
     */
    protected static class SettingsException extends Exception {
    }
}
