/*
 * Produces a FacebookProxy that has confirmed a usable token, or null when it has not. An injected
 * proxy is returned as is. Otherwise a proxy is created through SemcFacebookFactory, a token
 * listener is registered, and the calling thread blocks on a semaphore until the listener reports
 * a valid or invalid token or 30 seconds pass. Two pieces of static state are shared by every
 * call: the injected proxy and a count of proxies handed out after a valid token, which is
 * attached to authenticator error reports.
 */
package com.sonyericsson.facebook.proxylogin.data;

import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;

import android.content.Context;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.sonyericsson.facebook.proxy.FacebookProxy;
import com.sonyericsson.facebook.proxy.SemcFacebook;
import com.sonyericsson.facebook.proxy.SemcFacebookFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manager for Facebook proxy.
 */
public final class FacebookProxyHandler {

    /** Maximum time spent waiting on the token proxy callback */
    private static final long TIMEOUT_DELAY = 1000 * 30;
    /**
     * Incremented only when a proxy with a valid token is returned. It is sent as "proxy_counter"
     * with the BugSense log when creation fails with IllegalAccessError.
     */
    private static int sProxyCounter = 0;
    /**
     * When non-null, this proxy is returned directly and no token wait takes place.
     */
    private static FacebookProxy sInjectedProxy;

    private FacebookProxyHandler() {
        // We don't use instances of this class
    }

    /**
     * Creates a {@link FacebookProxy} for handling the connection with the Facebook server.
     * If no valid token is received in time then null will be returned.
     *
     * @param appContext the context used to create the proxy
     * @return FacebookProxy for handling Facebook requests, or null
     */
    public static FacebookProxy createFacebookProxy(Context appContext) {
        FacebookProxy result = null;
        if (sInjectedProxy != null) {
            result = sInjectedProxy;
        } else {
            SemcFacebook semcFacebook = null;
            try {
                semcFacebook = SemcFacebookFactory.createSemcFacebook();
            } catch (IllegalAccessError authenticatorError) {
                Map<String, String> extraInfo = new HashMap<String, String>();
                extraInfo.put("proxy_counter", Integer.toString(sProxyCounter));
                // The error is logged together with the counter and then rethrown, so callers
                // still receive the original IllegalAccessError rather than null.
                BugSenseHandler.log("FacebookProxyHandler", extraInfo, new Exception(authenticatorError));
                throw authenticatorError;
            }
            if (semcFacebook == null) {
                throw new RuntimeException("semcFacebook not created");
            }
            // The semaphore starts with zero permits, so tryAcquire below blocks until one of the
            // listener callbacks releases a permit.
            final Semaphore semaphore = new Semaphore(0);
            // Carries the outcome from the callback thread to the waiting thread. Each callback
            // sets the flag before it releases, so the waiter reads the value written by the
            // callback that woke it.
            final AtomicBoolean validToken = new AtomicBoolean(false);
            FacebookProxy tempProxy = semcFacebook.createProxy(appContext);

            tempProxy.setTokenListener(appContext, new FacebookProxy.TokenListener() {

                @Override
                public void onTokenUpdated(String token) {
                    validToken.set(true);
                    semaphore.release();
                }

                @Override
                public void onInvalidToken() {
                    validToken.set(false);
                    semaphore.release();
                }
            });

            try {
                // Waits at most 1000 * 30 = 30,000 ms. On a timeout, an invalid token or an
                // interrupt, result stays null.
                if (semaphore.tryAcquire(TIMEOUT_DELAY, TimeUnit.MILLISECONDS)) {
                    if (validToken.get()) {
                        result = tempProxy;
                    } else {
                        Log.e(LOG_TAG, "Did not get a valid token");
                    }
                } else {
                    Log.e(LOG_TAG, "Timeout request-proxy-supervision-timer");
                }
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "Acquire interrupted");
            }
            // Failed attempts are not counted, so the counter reflects only proxies actually
            // returned.
            if (result != null) {
                sProxyCounter++;
            }
        }
        return result;
    }

    /**
     * Passing null restores normal proxy creation on the next call.
     */
    public static void injectTestProxy(FacebookProxy proxy) {
        sInjectedProxy = proxy;
    }
}
