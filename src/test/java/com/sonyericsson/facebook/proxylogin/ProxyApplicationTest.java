/*
 * Checks that the application's onCreate turns on strict mode and the crash reporters only when
 * the build type is not "user". acraStarted reads an IllegalStateException from
 * ACRA.getErrorReporter as "not started"; the other two reporters are seen through their log tags.
 * The finally block restores lax strict mode policies and the saved default uncaught exception
 * handler. onCreate can change both for the whole process, and later tests would otherwise inherit
 * them.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.StrictMode;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProxyApplicationTest {

    private static boolean acraStarted() {
        try {
            ACRA.getErrorReporter();
            return true;
        } catch (IllegalStateException notStarted) {
            return false;
        }
    }

    @Test
    public void debugBuildsAloneGetStrictModeAndCrashReporters() {
        // The handler is saved before onCreate runs, because starting the reporters can replace
        // the process-wide default handler.
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            ShadowBuild.setType("user");
            app().onCreate();
            // Thread policies are compared through their toString text.
            assertEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());
            assertTrue(!acraStarted() && ShadowLog.getLogsForTag("BugSense").isEmpty()
                    && ShadowLog.getLogsForTag("Crittercism").isEmpty());

            // onCreate runs a second time on the same application, now as "userdebug", and each
            // check flips.
            ShadowBuild.setType("userdebug");
            app().onCreate();
            assertNotEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());
            assertTrue(acraStarted() && !ShadowLog.getLogsForTag("BugSense").isEmpty()
                    && !ShadowLog.getLogsForTag("Crittercism").isEmpty());
        } finally {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
