/*
 * Stand-in for the proxy library's factory.
 */
package com.sonyericsson.facebook.proxy;

/**
 * Creates the proxy library's entry object.
 */
public final class SemcFacebookFactory {

    private SemcFacebookFactory() {
    }

    public static SemcFacebook createSemcFacebook() {
        return new SemcFacebook();
    }
}
