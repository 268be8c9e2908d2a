/*
 * Static helpers that report device and network state: OS release, default input method, first
 * non-loopback IPv4 address, active network type, public IP from an HTTP JSON endpoint, whether
 * adb listens on TCP, and battery-optimization exemption. Other helpers open system settings
 * screens and move a Service into or out of foreground with a low-importance notification channel.
 * The class keeps no state, so methods can be called in any order; the only pairing is
 * startForegroundNotification followed later by stopForegroundNotification on the same Service.
 * Several methods catch their exceptions and return null or false instead of throwing.
 */
package com.torlenix.quickmirror;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;

import org.json.JSONObject;

import core.AccessibilityHelper;

public class DeviceUtils {
    private static final String TAG = "System";

    public static String getAndroidVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static void showInputMethodPicker(Context context) {
        InputMethodManager imeManager=(InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imeManager != null) {
            imeManager.showInputMethodPicker();
        }
    }

    /**
     * The secure setting is read only when the input method service exists; otherwise the result
     * stays null, and it can also be null when the setting is unset.
     */
    public static String getDefaultInputMethod(Context context) {
        InputMethodManager imeManager=(InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);

        String defaultIMEPackageName = null ;

        if (imeManager != null ) {
             defaultIMEPackageName = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
        }

        return defaultIMEPackageName;
    }

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
     * address whose text has no colon, which picks IPv4 because IPv6 text always contains one; any
     * exception ends in null.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

            while (en.hasMoreElements()) {
                NetworkInterface networkInterface = en.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        if (ip.indexOf(':') < 0){
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        return null;
    }

    public static String getActiveNetworkTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null here means no network is active, and the method then returns null rather than a
        // type name.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return null;
        }

        return ni.getTypeName();
    }

    /**
     * Sends a GET with one-second connect and read timeouts to a URL that the system property
     * quickmirror.geo_ip_url can override, and returns only the top-level "ip" string; a non-200
     * status or any network or JSON failure yields null, and the connection is always disconnected
     * in finally.
     */
    public static String fetchPublicIpInfo() {
        HttpURLConnection con = null;
        try {
            URL url = new URL(System.getProperty("quickmirror.geo_ip_url", "https://qifu-api.baidubce.com/ip/local/geo/v1/district"));

            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);

            int status = con.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuilder content = new StringBuilder();

                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
                in.close();

                JSONObject json = new JSONObject(content.toString());
                String ip = json.getString("ip");
                // getJSONObject and getString throw when a key is missing, so a response without
                // data.country, data.city or data.district ends in the catch block and returns
                // null even when "ip" is present.
                JSONObject data = json.getJSONObject("data");
                String country = data.getString("country");
                String city = data.getString("city");
                String district = data.getString("district");

                return ip;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error getting public IPv4 address" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return null;
    }


    public static boolean isAccessibilityServiceEnabled(Context context) {
        return AccessibilityHelper.isServiceEnabled(context);
    }

    /**
     * Runs getprop for service.adb.tcp.port and parses the first output line; a nonzero number
     * means true, for example "5555" gives true. No output or an empty line leaves the port at 0
     * and gives false, and non-numeric text is caught as NumberFormatException and also gives
     * false.
     */
    public static boolean isAdbTcpEnabled() {
        Process process = null;
        BufferedReader reader = null;
        boolean isAdbTcpEnabled = false;

        try {
            process = Runtime.getRuntime().exec("getprop service.adb.tcp.port");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String tcpPortStatus = reader.readLine();
            int tcpPort = 0 ;

            if (tcpPortStatus != null && (!tcpPortStatus.isEmpty())) {
                tcpPort = Integer.parseInt(tcpPortStatus.trim());
            }

            isAdbTcpEnabled = (tcpPort != 0);
        } catch (IOException | NumberFormatException e) {
            Log.w(TAG, "Error getting adb tcp port" + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on every path, so the reader is closed and the child process destroyed even
            // after a parse or read failure.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (process != null) {
                process.destroy();
            }
        }

        return isAdbTcpEnabled;
    }

    /**
     * Callers must check that the SDK level is at least M, because
     * PowerManager.isIgnoringBatteryOptimizations does not exist below it.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean isIgnoringBatteryOptimizations2(Context context) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String packageName = context.getPackageName();

            return powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    public static void openAccessibilitySettings(Context context) {
        Intent accessibilityIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);

        context.startActivity(accessibilityIntent);
    }

    /**
     * Opens the system dialog that asks the user to exempt this package; a failure such as no
     * activity handling the intent is printed and otherwise ignored.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestIgnoreBatteryOptimizations(Context context) {
            // Create an intent to open the battery optimization settings
        // Request to ignore battery optimizations for our app

        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @SuppressLint("ForegroundServiceType")
    public static void startForegroundNotification(
            Service instance,
            String title,
            String message) {

        String channelId = "QuickMirrorServiceChannel";

        // Create the channel for the given notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Service status" ;
            String description = "The foreground service status";

            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);

            NotificationManager notificationManager = instance.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // On O and later the channel's low importance decides how it is shown, and the high
        // priority here applies only to older releases.
        Notification notification = new NotificationCompat.Builder(instance, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();

        // Uses the fixed id 1, so a repeated call replaces the same ongoing notification instead
        // of adding a new one.
        instance.startForeground(1, notification);
    }

    public static void stopForegroundNotification(Service instance) {
        // Passing true also removes the notification posted by startForegroundNotification.
        instance.stopForeground(true);
    }
}
