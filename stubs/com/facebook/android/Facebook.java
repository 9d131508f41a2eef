/*
 * Stand-in for the Facebook SDK's client class. The real sign-in is a service that is not rebuilt
 * here: authorize starts whichever activity answers ACTION_AUTHORIZE, and authorizeCallback turns
 * that activity's answer into the listener calls.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Signs in through a sign-in activity and reports the outcome to a DialogListener.
 */
public class Facebook {

    /** Action of the sign-in activity that authorize starts. */
    public static final String ACTION_AUTHORIZE = "com.facebook.android.action.AUTHORIZE";

    /** Extra holding the application id. */
    public static final String EXTRA_APP_ID = "app_id";

    /** Extra holding the requested permissions, a String array. */
    public static final String EXTRA_PERMISSIONS = "permissions";

    /** Answer extra holding the access token. */
    public static final String ACCESS_TOKEN = "access_token";

    /** Answer extra holding an error message. */
    public static final String ERROR = "error";

    private final String mAppId;

    private DialogListener mListener;

    private int mRequestCode = -1;

    public Facebook(final String appId) {
        mAppId = appId;
    }

    /**
     * Called back when the sign-in ends.
     */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    /**
     * Sets the listener that a pending sign-in reports to, such as one started before the activity
     * was recreated; this instance then takes that sign-in's answer whatever its request code.
     */
    public void init(final Activity activity, final DialogListener listener, final String[] permissions) {
        mListener = listener;
    }

    public void authorize(final Activity activity, final String[] permissions, final int activityCode,
            final DialogListener listener) {
        mListener = listener;
        mRequestCode = activityCode;
        final Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.putExtra(EXTRA_APP_ID, mAppId);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        try {
            activity.startActivityForResult(intent, activityCode);
        } catch (final ActivityNotFoundException e) {
            listener.onError(new DialogError(e.getMessage()));
        }
    }

    public void authorizeCallback(final int requestCode, final int resultCode, final Intent data) {
        if ((mRequestCode != -1 && requestCode != mRequestCode) || mListener == null) {
            return;
        }
        final Bundle values = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        if (resultCode == Activity.RESULT_OK) {
            if (values.getString(ACCESS_TOKEN) != null) {
                mListener.onComplete(values);
            } else {
                mListener.onFacebookError(new FacebookError(values.getString(ERROR)));
            }
        } else if (values.getString(ERROR) != null) {
            mListener.onError(new DialogError(values.getString(ERROR)));
        } else {
            mListener.onCancel();
        }
    }

    /**
     * Forgets the session cookies; the token itself is kept by the caller.
     */
    public void logout(final Context context) throws MalformedURLException, IOException {
        Util.clearCookies(context);
    }

    /**
     * The sign-in runs in its own activity, which the caller finishes; there is no dialog here.
     */
    public void dismissAuthDialog() {
    }
}
