/*
 * Resizes this layout to fill the default display minus a fixed margin each time the configuration
 * changes, using FbDialog's landscape or portrait margin pair converted from dp to pixels.
 */
package com.facebook.android;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Class that handles configuration (e.g. orientation) changes of the Facebook
 * authorization dialog.
 */
public class ConfigurationChangeLinearLayout extends LinearLayout {

    private WindowManager mWindowManager;

    public ConfigurationChangeLinearLayout(final Context context, final WindowManager windowManager) {
        super(context);

        mWindowManager = windowManager;
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        final Display display = mWindowManager.getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // dimensions[0] is taken off the width and dimensions[1] off the height; any orientation
        // other than landscape, including undefined, uses the portrait pair.
        final float[] dimensions = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ?
                FbDialog.DIMENSIONS_DIFF_LANDSCAPE : FbDialog.DIMENSIONS_DIFF_PORTRAIT;
        // Margins are in dp and are rounded to pixels by adding 0.5 before truncation: at density
        // 1.5 a 20 dp margin gives 20*1.5+0.5 = 30.5, so 30 px, and a 480 px wide display yields a
        // width of 450.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                display.getWidth() - (int) (dimensions[0] * scale + 0.5f),
                display.getHeight() - (int) (dimensions[1] * scale + 0.5f));
        setLayoutParams(params);
    }
}
