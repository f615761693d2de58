package com.evtatix.wifisdk.tools;

/**
 * The SDK's log: android.util.Log behind the switch that WifiinSDK.switchLog sets. Off by default.
 */
public class Log {

    public static boolean enabled = false;

    public static void i(String tag, String msg) {
        if (enabled) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (enabled) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (enabled) android.util.Log.e(tag, String.valueOf(msg));
    }
}
