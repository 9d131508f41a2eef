/*
 * Stand-in for the Facebook SDK's error raised when the sign-in itself fails.
 */
package com.facebook.android;

/**
 * The sign-in could not be shown or completed.
 */
public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    public DialogError(final String message) {
        super(message);
    }
}
