package com.evtatix.wifisdk.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device and clock values sent with requests and events.
 */
public class DeviceIdentity {

    /**
     * Current time in milliseconds, as text.
     */
    public static String getTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * The device's Android id, or null when it has none (the device is then not supported).
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null || id.length() == 0 ? null : id;
    }

    public static String getImei(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The Wi-Fi IPv4 address as a.b.c.d.
     */
    public static String getIpAddress(Context context) {
        int ip = wifiInfo(context).getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    public static String getMacAddress(Context context) {
        return wifiInfo(context).getMacAddress();
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    private static WifiInfo wifiInfo(Context context) {
        return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
    }
}
