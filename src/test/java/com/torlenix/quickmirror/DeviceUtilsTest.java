/*
 * Robolectric tests of DeviceUtils and FirstRunPrefs: each test sets the emulated device's state
 * through shadows, secure settings, a system property or a file, then checks what the helper
 * reports. The public-IP test runs GeoIpServer on loopback and points DeviceUtils at it through
 * the quickmirror.geo_ip_url property. The ADB test rewrites the file named by the GETPROP_FILE
 * environment variable. System properties and that file outlive a test, unlike the application and
 * its settings, which Robolectric gives each test afresh.
 */
package com.torlenix.quickmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import geoip.GeoIpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceFacts() throws Exception {
        // The expected text follows the SDK level Robolectric emulates and must change with that
        // level.
        assertEquals("Android 15", DeviceUtils.getAndroidVersion());

        String ip = DeviceUtils.getLocalIpAddress();
        // The emulated device may have no usable address, so only a returned one is checked: it
        // must be IPv4 (no colon) and not loopback.
        if (ip != null) {
            assertFalse(ip.contains(":") || InetAddress.getByName(ip).isLoopbackAddress());
        }

        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true);
        // The helper is expected to report the network's type name, which is set here through the
        // private field.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        network.setActiveNetworkInfo(wifi);
        assertEquals("WIFI", DeviceUtils.getActiveNetworkTypeName(app));
        // With no active network the helper is expected to return null rather than throw.
        network.setActiveNetworkInfo(null);
        assertNull(DeviceUtils.getActiveNetworkTypeName(app));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.ime/.Ime");
        assertEquals("com.example.ime/.Ime", DeviceUtils.getDefaultInputMethod(app));
        // Only checks that opening the picker does not throw; nothing is asserted.
        DeviceUtils.showInputMethodPicker(app);
    }

    @Test
    public void settingsScreensAndBatteryOptimizations() {
        // A fresh PowerManager shadow exempts no package, so the first answer must be false until
        // the next line exempts this one.
        assertFalse(DeviceUtils.isIgnoringBatteryOptimizations2(app));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(DeviceUtils.isIgnoringBatteryOptimizations2(app));

        Activity activity = Robolectric.setupActivity(Activity.class);
        DeviceUtils.requestIgnoreBatteryOptimizations(activity);
        // getNextStartedActivity takes the intent off the shadow's queue, so the later call sees
        // only the accessibility intent.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request must name this app as a package: URI, the form the system's
        // battery-optimization prompt reads.
        assertEquals("package:com.torlenix.quickmirror", request.getDataString());

        DeviceUtils.openAccessibilitySettings(activity);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void accessibilityServiceMustBeOneOfThisApp() {
        assertFalse(DeviceUtils.isAccessibilityServiceEnabled(app));
        // A package that only begins with this app's name must not count; the setting separates
        // services with a colon.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.torlenix.quickmirror.other/.Service:com.other/.Service");
        assertFalse(DeviceUtils.isAccessibilityServiceEnabled(app));
        // Position in the list does not matter: this app's service in second place still counts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Service:com.torlenix.quickmirror/.Service");
        assertTrue(DeviceUtils.isAccessibilityServiceEnabled(app));

        // FirstRunPrefs answers true once and false afterwards, so these two calls must stay in
        // this order.
        assertTrue(FirstRunPrefs.isFirstAccessibilityVisit());
        assertFalse(FirstRunPrefs.isFirstAccessibilityVisit());
    }

    @Test
    public void fetchPublicIpInfoAsksTheSetGeoIpService() throws Exception {
        HttpServer server = GeoIpServer.start();
        // The server's port is picked when it starts, so the URL is built from it on each run.
        System.setProperty("quickmirror.geo_ip_url", "http://localhost:" + server.getAddress().getPort() + "/ip");
        try {
            // The server echoes the caller's address, which over localhost is 127.0.0.1.
            assertEquals("127.0.0.1", DeviceUtils.fetchPublicIpInfo());
        } finally {
            server.stop(0);
        }
        // The property still points at the closed port, so a failed request must give null rather
        // than throw.
        assertNull(DeviceUtils.fetchPublicIpInfo());
        // Cleared so later tests in the same JVM don't reach the closed loopback URL.
        System.clearProperty("quickmirror.geo_ip_url");
    }

    @Test
    public void adbTcpIsEnabledWhenItsPortIsSet() throws Exception {
        // Path.of throws if GETPROP_FILE is unset; a nonzero port must read as enabled, while port
        // 0 or no port line must read as disabled.
        Path props = Path.of(System.getenv("GETPROP_FILE"));
        Files.writeString(props, "service.adb.tcp.port=5555\n");
        assertTrue(DeviceUtils.isAdbTcpEnabled());
        Files.writeString(props, "service.adb.tcp.port=0\n");
        assertFalse(DeviceUtils.isAdbTcpEnabled());
        Files.writeString(props, "ro.build.type=user\n");
        assertFalse(DeviceUtils.isAdbTcpEnabled());
    }
}
