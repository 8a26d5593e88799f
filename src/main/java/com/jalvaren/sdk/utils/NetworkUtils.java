/*
 * Static queries over Android system services that describe the device for ad requests.
 * Connectivity comes from ConnectivityManager, radio and cell data from TelephonyManager, the last
 * position from LocationManager, the Wi-Fi name from WifiManager, and screen facts from the
 * resources. Connection type, SSID and the cell getters build on the shared helpers activeNetwork,
 * telephony and cellLocation. Where a try block is shown, a refused query is caught and turned
 * into null or -1.
 */
package com.jalvaren.sdk.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Locale;

/**
 * Describes the device and its network for the ad requests. Values the device does not give (no
 * permission, no such radio) come back as null, or -1 for numbers.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    /** "wifi", "mobile" or "other" for the active network, or null without a network. */
    public static String getConnectionType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return null;
        }
        // Any type other than Wi-Fi and mobile, such as Ethernet, reports "other".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** Never null, since QueryParams encodes it as it is. */
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getImei(Context context) {
        try {
            return telephony(context).getDeviceId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The Google advertising id needs the Play services client, which the app does not carry. */
    public static String getGaid(Context context) {
        return null;
    }

    /** The system's HTTP user agent; never null, since QueryParams encodes it as it is. */
    public static String getUserAgent(Context context) {
        // Falls back to the empty string when the http.agent property is unset.
        return System.getProperty("http.agent", "");
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /** [latitude, longitude] of the last known position, or null. */
    public static float[] getLocation(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers. The first one with a last known fix
            // wins, so the position may be old.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    // The doubles are narrowed to float, which keeps about seven significant
                    // digits.
                    return new float[]{(float) location.getLatitude(), (float) location.getLongitude()};
                }
            }
        } catch (RuntimeException e) {
            // no permission
        }
        return null;
    }

    public static boolean isRooted() {
        // Returns true as soon as a file named su exists in any of these four folders; a missing
        // folder simply fails the check.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /** The SSID of the Wi-Fi network in use, or null when not on Wi-Fi. */
    public static String getWifiSsid(Context context) {
        if (!"wifi".equals(getConnectionType(context))) {
            return null;
        }
        try {
            WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // The system reports the SSID wrapped in double quotes, which are stripped here.
            return info == null ? null : info.getSSID().replace("\"", "");
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getOperatorName(Context context) {
        return telephony(context).getNetworkOperatorName();
    }

    /** {mcc, mnc} from the network operator code, e.g. "46000" gives {"460", "00"}; empty if unknown. */
    public static String[] getMccMnc(Context context) {
        String operator = telephony(context).getNetworkOperator();
        if (operator == null || operator.length() < 5) {
            return new String[]{"", ""};
        }
        // Everything after the three-digit MCC is the MNC, so a six-digit code "123456" gives
        // {"123", "456"}.
        return new String[]{operator.substring(0, 3), operator.substring(3)};
    }

    public static int getPhoneType(Context context) {
        return telephony(context).getPhoneType();
    }

    public static int getCellId(Context context) {
        // GSM cells supply the cell id and area code, and CDMA cells the system, network and
        // base-station ids. Any other or null location gives -1.
        CellLocation cell = cellLocation(context);
        return cell instanceof GsmCellLocation ? ((GsmCellLocation) cell).getCid() : -1;
    }

    public static int getLocationAreaCode(Context context) {
        CellLocation cell = cellLocation(context);
        return cell instanceof GsmCellLocation ? ((GsmCellLocation) cell).getLac() : -1;
    }

    public static int getSystemId(Context context) {
        CellLocation cell = cellLocation(context);
        return cell instanceof CdmaCellLocation ? ((CdmaCellLocation) cell).getSystemId() : -1;
    }

    public static int getBaseStationId(Context context) {
        CellLocation cell = cellLocation(context);
        return cell instanceof CdmaCellLocation ? ((CdmaCellLocation) cell).getBaseStationId() : -1;
    }

    public static int getNetworkId(Context context) {
        CellLocation cell = cellLocation(context);
        return cell instanceof CdmaCellLocation ? ((CdmaCellLocation) cell).getNetworkId() : -1;
    }

    /**
     * Null when the location is refused or TelephonyManager is missing; the callers turn that into
     * -1.
     */
    private static CellLocation cellLocation(Context context) {
        try {
            return telephony(context).getCellLocation();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static int getScreenPpi(Context context) {
        // densityDpi is the density value the system reports, such as 320 or 480, not a measured
        // one.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /** {width, height} in pixels. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width and height follow the current orientation, so they swap on rotation.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
