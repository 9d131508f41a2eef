/*
 * Supplies Facebook client objects: a new one on each call, unless a test instance has been
 * injected, in which case that same object is returned on every call until it is replaced.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Internals.DEBUG;
import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;

import android.util.Log;

import com.facebook.android.Facebook;

/**
 * Creates instances of the Facebook class, or returns an injected test
 * instance.
 */
public class FacebookFactory {

    private static final String FILE_TAG = "FacebookFactory: ";

    private static Facebook sInjectedTestInstance = null;

    public static synchronized Facebook getInstance(final String appId) {
        if (DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "getInstance");
        }

        // The appId is ignored while an injected instance exists; injecting null restores normal
        // allocation.
        Facebook retVal = sInjectedTestInstance;
        // If no test instance exist, allocate a new instance
        if (retVal == null) {
            if (DEBUG) {
                Log.d(LOG_TAG, FILE_TAG + "allocating new instance");
            }
            retVal = new Facebook(appId);
        }

        return retVal;
    }

    /**
     * The next call to the getInstance() method in this instance will return
     * this instance. This can be used from for instance JUnit tests to inject
     * mocks. Warning, inject == null is possible (!)
     *
     * @param instance The instance to return, may be null.
     */
    public static synchronized void injectTestInstance(final Facebook instance) {
        if (DEBUG) {
            Log.d(LOG_TAG, FILE_TAG + "setInstance");
        }

        sInjectedTestInstance = instance;
    }
}
