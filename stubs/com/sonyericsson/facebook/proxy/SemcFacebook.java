/*
 * Stand-in for the proxy library's entry object, which hands out proxies.
 */
package com.sonyericsson.facebook.proxy;

import android.content.Context;

/**
 * Creates Graph proxies.
 */
public class SemcFacebook {

    public FacebookProxy createProxy(final Context context) {
        return new FacebookProxy();
    }
}
