package com.sysaren.linkme.lib.biswifi.store.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Update times, versions and tags of the downloaded configs, each under its own key.
 */
public class ConfigPrefs {

    private static final String NAME = "biswifi_config_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    private static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    private static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static long getGradeUpdateTime(Context context) {
        return getLong(context, "grade_update_time");
    }

    public static void setGradeUpdateTime(Context context, long time) {
        putLong(context, "grade_update_time", time);
    }

    /** The SSID config's update time, apart from the repository's. */
    public static long loadUpdatedTime(Context context) {
        return getLong(context, "ssid_config_update_time");
    }

    public static void saveUpdatedTime(Context context, long time) {
        putLong(context, "ssid_config_update_time", time);
    }

    /** The SSID repository's update time. */
    public static long getLastUpdatedTime(Context context) {
        return getLong(context, "ssid_repo_update_time");
    }

    public static void setLastUpdatedTime(Context context, long time) {
        putLong(context, "ssid_repo_update_time", time);
    }

    public static long getDotLastUpdatedTime(Context context) {
        return getLong(context, "dot_update_time");
    }

    public static void saveDotLastUpdatedTime(Context context, long time) {
        putLong(context, "dot_update_time", time);
    }

    public static String getDotTag(Context context) {
        return getString(context, "dot_tag");
    }

    public static void saveDotTag(Context context, String tag) {
        putString(context, "dot_tag", tag);
    }

    public static void saveOuiModifiedTime(Context context, long time) {
        putLong(context, "oui_modified_time", time);
    }

    public static String getOuiVersion(Context context) {
        return getString(context, "oui_version");
    }

    public static void saveOuiVersion(Context context, String version) {
        putString(context, "oui_version", version);
    }

    public static long getPortalUpdateTime(Context context) {
        return getLong(context, "portal_update_time");
    }

    public static void savePortalUpdateTime(Context context, long time) {
        putLong(context, "portal_update_time", time);
    }
}
