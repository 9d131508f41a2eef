/*
 * Checks that FacebookProxyHandler.createFacebookProxy gives a proxy only once a token is stored
 * in FacebookTokenManager's preferences. create runs the call on its own thread inside a
 * FutureTask while the test thread hands task::isDone to Host.until. task.get then returns the
 * result or rethrows what the thread threw. The test calls create twice, before and after the
 * token is written.
 */
package com.sonyericsson.facebook.proxylogin.data;

import static com.sonyericsson.facebook.proxylogin.Host.app;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sonyericsson.facebook.proxy.FacebookProxy;
import com.sonyericsson.facebook.proxylogin.FacebookTokenManager;
import com.sonyericsson.facebook.proxylogin.Host;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookProxyHandlerTest {

    /** Creates a proxy off the main thread, as the app does, while the host answers. */
    private static FacebookProxy create() throws Exception {
        final FutureTask<FacebookProxy> task =
                new FutureTask<FacebookProxy>(() -> FacebookProxyHandler.createFacebookProxy(app()));
        new Thread(task).start();
        Host.until(task::isDone);
        return task.get();
    }

    @Test
    public void proxyIsGivenOnlyForAToken() throws Exception {
        // No token has been stored yet, so no proxy is given.
        assertNull(create());
        app().getSharedPreferences(FacebookTokenManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(FacebookTokenManager.PREF_TOKEN, "T1").commit();
        // commit has written T1 synchronously, so this second call sees it.
        final FacebookProxy proxy = create();
        assertNotNull(proxy);
        // The returned proxy accepts a null token listener.
        proxy.setTokenListener(app(), null);
    }
}
