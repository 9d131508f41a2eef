/*
 * Keeps the Facebook access token in a private preferences file and lets other components store,
 * request or invalidate it through broadcasts. The receiver hands each action to a worker: store
 * starts UpdateToken with the incoming extras, invalidate starts it without them, and request
 * starts RequestBroadcast, which answers with an update-token broadcast. UpdateToken saves a
 * non-null token; for a null token it deletes the stored one, may show a sync-failed notification
 * and logs the client out.
 * The static readers give other classes direct access to the same stored value.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Internals.ACTION_REQUEST_TOKEN;
import static com.sonyericsson.facebook.proxylogin.Internals.ACTION_STORE_TOKEN;
import static com.sonyericsson.facebook.proxylogin.Internals.ACTION_UPDATE_TOKEN;
import static com.sonyericsson.facebook.proxylogin.Internals.DEBUG;
import static com.sonyericsson.facebook.proxylogin.Internals.EXTRA_TOKEN;
import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.android.Facebook;
import com.velnenor.facebook.proxylogin.credentials.KeyStoreFactory;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Class that deals with updating, retrieving and injecting the token.
 */
public class FacebookTokenManager extends BroadcastReceiver {

    public static final String PREF_NAME = "fbi-token-manager";

    public static final String PREF_TOKEN = "token";

    private static final String FILE_TAG = "FacebookTokenManager: ";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (DEBUG) {
            // Only whether a token is present is logged, never its value.
            Log.d(LOG_TAG, FILE_TAG + "UpdateToken onReceive " + action + " with token "
                    + (intent.getStringExtra(EXTRA_TOKEN) != null ? "<hidden>" : null));
        }

        if (action == null) {
            Log.w(LOG_TAG, FILE_TAG + "No action supplied, ignoring intent");
        } else if (action.equals(ACTION_STORE_TOKEN)) {
            // The work is passed to IntentServices, which run it off the main thread where
            // onReceive is called.
            context.startService(new Intent(context, UpdateToken.class).putExtras(intent));
        } else if (action.equals(ACTION_REQUEST_TOKEN)) {
            context.startService(new Intent(context, RequestBroadcast.class));
        } else if (action.equals("com.sonyericsson.facebook.intent.action.INVALID_TOKEN")) {
            // UpdateToken gets no token extra, so it takes its clearing path; receivers are told
            // at once through an update broadcast with a null token extra.
            context.startService(new Intent(context, UpdateToken.class));
            final Intent broadcast = new Intent(ACTION_UPDATE_TOKEN);
            // Only receivers registered at runtime that hold the named permission receive it.
            broadcast.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            final String tokenValue = null;
            broadcast.putExtra(EXTRA_TOKEN, tokenValue);

            context.sendBroadcast(broadcast, Manifest.permission.FACEBOOK);

            if (DEBUG) {
                Log.d(LOG_TAG, FILE_TAG + "Sending UPDATE_TOKEN with token value " + tokenValue);
            }

        } else {
            Log.w(LOG_TAG, FILE_TAG + "Unknown action (" + action + "), ignoring intent");
        }
    }


    /**
     * IntentService handles intents one at a time on a worker thread, so stores and clears are
     * applied in the order they arrive.
     */
    public static class UpdateToken extends IntentService {

        public UpdateToken() {
            super("Facebook proxy token updater");
        }

        @Override
        protected void onHandleIntent(final Intent intent) {
            final String token = intent.getStringExtra(EXTRA_TOKEN);
            final Context appContext = getApplicationContext();

            if (DEBUG) {
                Log.d(LOG_TAG, FILE_TAG + "UpdateToken onHandleIntent with token from Intent = "
                        + (token != null ? "<hidden>" : null));
            }

            final SharedPreferences.Editor e = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
            // A non-null token is stored and clears any sync-failed notification.
            if (token != null) {
                NotificationHelper.removeNotificationFacebookSyncFailed(appContext);
                e.putString(PREF_TOKEN, token);
                e.commit();
                if (DEBUG) {
                    Log.d(LOG_TAG, FILE_TAG + "Token updated");
                }
            } else {
                // A missing token while the SEMC account still exists is shown as a failed sync;
                // without that account no notification is shown.
                if (AccountHelper.getInstance().isSemcAccountAvailable(appContext)) {
                    NotificationHelper.showStatusBarNotificationFacebookSyncFailed(appContext);
                }

                // The key is removed rather than stored as null, so retrieveTokenFromStorage and
                // RequestBroadcast then read null.
                e.remove(PREF_TOKEN);
                e.commit();

                if (DEBUG) {
                    Log.d(LOG_TAG, FILE_TAG + "Token updated to " +
                            getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_TOKEN,
                                    "Should be null token here"));
                }

                // The application id comes from the key store; while FacebookFactory holds an
                // injected instance it is not used.
                final Facebook facebook = FacebookFactory.getInstance(getApplicationId(appContext));
                if (facebook != null) {
                    try {
                        if (DEBUG) {
                            Log.d(LOG_TAG, FILE_TAG + "Logging out from Facebook bec token no longer exists");
                        }
                        // Logout errors are logged and ignored, and the token stays removed either
                        // way.
                        facebook.logout(appContext);
                    } catch (final MalformedURLException mue) {
                        Log.w(FILE_TAG, mue.getMessage(), mue);
                    } catch (final IOException ioe) {
                        Log.w(FILE_TAG, ioe.getMessage(), ioe);
                    }
                    if (DEBUG) {
                        Log.d(LOG_TAG, FILE_TAG + "Now we are logged out of Facebook!");
                    }
                }
            }
        }

        private String getApplicationId(final Context context) {
            if (DEBUG) {
                Log.d(LOG_TAG, FILE_TAG + "getApplicationId");
            }

            if (context == null) {
                throw new IllegalArgumentException("context = null");
            }

            // The key is looked up under the runtime class name of this service, so a subclass
            // would look up a different key.
            return KeyStoreFactory.create(context).getKey(this.getClass().getName());
        }
    }


    public static class RequestBroadcast extends IntentService {

        public RequestBroadcast() {
            super("Facebook token broadcaster");
        }

        @Override
        protected void onHandleIntent(final Intent intent) {
            final SharedPreferences fbiTokenManager = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            final String token = fbiTokenManager.getString(PREF_TOKEN, null);
            if (DEBUG) {
                Log.d(LOG_TAG, FILE_TAG + "RequestBroadcast onHandleIntent token from SharedPreferences: "
                        + (token != null ? "<hidden>" : null));
            }

            // Only receivers registered at runtime that hold the named permission receive the
            // reply.
            final Intent broadcast = new Intent(ACTION_UPDATE_TOKEN);
            broadcast.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            // With no stored token the broadcast has no extra at all, which a receiver reading the
            // extra sees as null.
            if (token != null) {
                broadcast.putExtra(EXTRA_TOKEN, token);
            }
            sendBroadcast(broadcast, Manifest.permission.FACEBOOK);
        }
    }

    /**
     * Returns null when no token was ever stored or UpdateToken has removed it.
     */
    public static String retrieveTokenFromStorage(final Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_TOKEN, null);
    }

    /**
     * Only presence is checked; the stored value is not tested for validity or expiry.
     */
    public static boolean isAccessTokenAvailable(final Context context) {
        boolean retVal;
        final String token = retrieveTokenFromStorage(context);

        if (token != null) {
            if (DEBUG) {
                Log.d(LOG_TAG, FILE_TAG + "Token is available in SharedPreferences");
            }
            retVal = true;
        } else {
            if (DEBUG) {
                Log.d(LOG_TAG, FILE_TAG + "Token is NOT available in SharedPreferences");
            }
            retVal = false;
        }

        return retVal;
    }

}
