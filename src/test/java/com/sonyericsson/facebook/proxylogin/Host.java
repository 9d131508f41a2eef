package com.sonyericsson.facebook.proxylogin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sonyericsson.facebook.proxy.FacebookProxy;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the parts of Android that Robolectric leaves to the test: it runs the services that the
 * app starts, and serves the Graph API on this machine.
 */
public final class Host {

    /** Services started for other packages, in the order they were started. */
    public static final List<Intent> OTHER_SERVICES = new ArrayList<Intent>();

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and the app's started services until done holds. */
    public static void until(final BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs each started service of this app; services of other packages go to OTHER_SERVICES. */
    public static void runServices() {
        for (Intent i = shadowOf(app()).getNextStartedService(); i != null;
                i = shadowOf(app()).getNextStartedService()) {
            final ComponentName c = i.getComponent();
            if (c != null && c.getPackageName().equals(app().getPackageName())) {
                try {
                    Robolectric.buildIntentService(Class.forName(c.getClassName())
                            .asSubclass(IntentService.class), i).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else {
                OTHER_SERVICES.add(i);
            }
        }
    }

    /** Asserts that the manifest hands the intent to the class. */
    public static Intent resolves(final Intent intent, final Class<?> cls) {
        final PackageManager pm = app().getPackageManager();
        final ResolveInfo activity = pm.resolveActivity(intent, 0);
        final ResolveInfo info = activity != null ? activity : pm.resolveService(intent, 0);
        Assert.assertEquals(cls.getName(), info.getComponentInfo().name);
        return intent;
    }

    /** Returns the next activity that a started with the action, or null. */
    public static Intent started(final Activity a, final String action) {
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Installs a package whose service answers FBI_APP_SETTING_CHANGED and declares a setting;
     * a null title leaves it out of the meta-data.
     */
    public static void declareSetting(final String pkg, final String settingId, final Integer title,
            final boolean granted) {
        final ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        final ServiceInfo service = new ServiceInfo();
        service.packageName = pkg;
        service.name = pkg + ".SettingService";
        service.applicationInfo = app;
        service.metaData = new Bundle();
        if (title != null) {
            service.metaData.putInt("com.sonyericsson.facebook.preference.title", title);
        }
        service.metaData.putString("com.sonyericsson.facebook.preference.setting_id", settingId);
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        if (granted) {
            info.requestedPermissions = new String[] {Manifest.permission.FACEBOOK};
            info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).addOrUpdateService(service);
        shadowOf(app().getPackageManager()).addIntentFilterForService(new ComponentName(pkg, service.name),
                new IntentFilter("com.sonyericsson.facebook.intent.action.FBI_APP_SETTING_CHANGED"));
    }

    /** A PNG image of 4 by 4 pixels. */
    public static byte[] png() throws IOException {
        final BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A Graph server on the loopback address, answering each path from a map; the proxy is
     * pointed at it until close.
     */
    public static final class Graph implements AutoCloseable {
        /** Each request as "METHOD path?query body". */
        public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

        private final HttpServer mServer;

        public Graph(final Map<String, byte[]> answers) throws IOException {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            mServer.createContext("/", exchange -> {
                final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                final String path = exchange.getRequestURI().getPath();
                requests.add(exchange.getRequestMethod() + " " + path + "?"
                        + exchange.getRequestURI().getRawQuery() + " " + body);
                final byte[] answer = answers.get(path);
                exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
                if (answer != null) {
                    exchange.getResponseBody().write(answer);
                }
                exchange.close();
            });
            mServer.start();
            System.setProperty(FacebookProxy.GRAPH_URL_PROPERTY, "http://"
                    + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/");
        }

        @Override
        public void close() {
            System.clearProperty(FacebookProxy.GRAPH_URL_PROPERTY);
            mServer.stop(0);
        }
    }
}
