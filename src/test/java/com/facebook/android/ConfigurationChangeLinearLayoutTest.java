/*
 * Checks that ConfigurationChangeLinearLayout sizes itself to the display less margins when a
 * configuration change is dispatched to it, and that the margins depend on orientation.
 */
package com.facebook.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationChangeLinearLayoutTest {

    @Test
    @Config(qualifiers = "w320dp-h480dp-hdpi")
    public void fillsTheDisplayLessTheDialogMargins() {
        final Context context = RuntimeEnvironment.getApplication();
        final ConfigurationChangeLinearLayout layout = new ConfigurationChangeLinearLayout(context,
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        final Configuration config = new Configuration();
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Only the orientation field is set, so the display stays 480 by 720 px (320 by 480 dp at
        // hdpi's 1.5 scale), and the expected sizes differ only in their margins.
        layout.dispatchConfigurationChanged(config);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // Portrait takes 30 px off the width and 90 px off the height, for example 480 - 30 = 450
        // px wide.
        assertEquals(480 - 30, params.width);
        assertEquals(720 - 90, params.height);

        // Landscape takes 60 px off the width and 30 px off the height, measured against the same
        // display size.
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        layout.dispatchConfigurationChanged(config);
        params = layout.getLayoutParams();
        assertEquals(480 - 60, params.width);
        assertEquals(720 - 30, params.height);
    }
}
