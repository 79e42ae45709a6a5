package pridalin.sis.com.pridalin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers for the phone side: location and Wi-Fi state, text formatting, tap throttling,
 * the app's settings page and version.
 */
public class Util {
    private static final String TAG = "Util";

    /**
     * A second tap closer than this to the last accepted one counts as a quick click.
     */
    private static final long QUICK_CLICK_INTERVAL_MS = 500;

    /**
     * elapsedRealtime of the last accepted tap; -1 until the first tap, so that one is never
     * dropped.
     */
    private static long lastClickTime = -1;

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * True when the GPS or the network location provider is enabled. Wi-Fi scan results (and so
     * the camera's SSID) need location on.
     */
    public static boolean isLocnEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The phone's Wi-Fi IPv4 address as dotted text, e.g. "192.168.42.2". WifiInfo keeps it as
     * an int with the first octet in the lowest byte. Without a Wi-Fi address this gives
     * "0.0.0.0".
     */
    @SuppressWarnings("deprecation")
    public static String getWifiIP(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 24) & 0xFF);
    }

    /**
     * Size in 1024-based units with at most one decimal, e.g. 512 gives "512 B", 1536 gives
     * "1.5 KB", 2097152 gives "2 MB". Zero or less gives "0 B".
     */
    public static String formatFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        int unit = 0;
        double value = size;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(value) + " " + SIZE_UNITS[unit];
    }

    /**
     * The current time in the given SimpleDateFormat pattern, in the phone's time zone. Locale.US
     * keeps ASCII digits, which the camera expects.
     */
    public static String formatDateString(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        return format.format(new Date());
    }

    /**
     * True when this tap comes within QUICK_CLICK_INTERVAL_MS of the last accepted one. Only
     * accepted taps restart the interval.
     */
    public static synchronized boolean isQuickClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < QUICK_CLICK_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Opens this app's page in the system settings (permissions live there); the result comes
     * back to the activity's onActivityResult with requestCode.
     */
    public static void openSettings(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The installed versionName, or "" when the package cannot be read.
     */
    public static String getVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersion", e);
            return "";
        }
    }
}
