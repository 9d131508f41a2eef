/*
 * Stand-in for the Facebook SDK's error raised for an error answer from Facebook.
 */
package com.facebook.android;

/**
 * An error that Facebook answered with.
 */
public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(final String message) {
        super(message);
    }
}
