package com.evtatix.wifisdk.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, one preferences file. An absent string reads as "" (never null); absent
 * numbers read as the default given.
 */
public class WiFiinPreferences {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("WiFiinPreferences", Context.MODE_PRIVATE);
    }

    public static String getPreferenceString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setPreferenceString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static int getPreferenceInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setPreferenceInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static long getPreferenceLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void setPreferenceLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }
}
