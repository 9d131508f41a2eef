/*
 * When the application process starts on a userdebug or eng build, it enables StrictMode's default
 * checks and starts three crash reporters; other build types run with none of them.
 */
package com.sonyericsson.facebook.proxylogin;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;

import com.bugsense.trace.BugSenseHandler;
import com.crittercism.app.Crittercism;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Application class that enables strict mode and crash reporting on debug
 * builds.
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class ProxyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Build.TYPE names the build variant; any other value, such as user, skips the whole
        // block.
        if (Build.TYPE.contentEquals("userdebug") || Build.TYPE.contentEquals("eng")) {
            StrictMode.enableDefaults();
            BugSenseHandler.setup(this, "YOUR_BUGSENSE_API_KEY");

            Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
            ACRA.init(this);
        }
    }
}
