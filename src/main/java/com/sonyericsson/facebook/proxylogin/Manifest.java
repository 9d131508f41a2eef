/*
 * Holds this package's custom permission name as a constant for code to use.
 */
package com.sonyericsson.facebook.proxylogin;

public final class Manifest {
    public static final class permission {
        public static final String FACEBOOK = "com.sonyericsson.permission.FACEBOOK";
    }
}
