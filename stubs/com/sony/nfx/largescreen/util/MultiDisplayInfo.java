/*
 * Stand-in for the device library that tells how many displays the device has; it counts the
 * displays that the system reports.
 */
package com.sony.nfx.largescreen.util;

import android.hardware.display.DisplayManagerGlobal;

/**
 * Display count of the device.
 */
public final class MultiDisplayInfo {

    private static final MultiDisplayInfo INSTANCE = new MultiDisplayInfo();

    private MultiDisplayInfo() {
    }

    public static MultiDisplayInfo getInstance() {
        return INSTANCE;
    }

    public int getCount() {
        return DisplayManagerGlobal.getInstance().getDisplayIds().length;
    }
}
