/*
 * Stand-in for the Facebook SDK's sign-in dialog: only the margins that
 * ConfigurationChangeLinearLayout takes off the display.
 */
package com.facebook.android;

/**
 * Margins of the sign-in dialog.
 */
public class FbDialog {

    /** Dp taken off the display's {width, height} in landscape. */
    public static final float[] DIMENSIONS_DIFF_LANDSCAPE = {40, 20};

    /** Dp taken off the display's {width, height} in portrait. */
    public static final float[] DIMENSIONS_DIFF_PORTRAIT = {20, 60};
}
