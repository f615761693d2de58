/*
 * Reads and writes single values in the app's default SharedPreferences. Both the
 * SharedPreferences and a single Editor are created on first use and cached in static fields.
 * Every later call reuses them and ignores its context argument. Each put call commits at once, so
 * the value is written before the call returns.
 */
package com.chinamobile.app.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

/**
 * 功能： 共享偏好设置工具类
 */
public final class PreferenceUtil {
    // 变量
    private static Editor editor = null;
    /**
     * Cached on first use from whichever context is passed first.
     */
    private static SharedPreferences preferences = null;

    /**
     * Only static methods are provided, so instances are not allowed.
     */
    private PreferenceUtil() {
    }

    // 未存储时返回0，不使用传入的默认值
    public static int getInt(Context context, String key, int defaultResult) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getInt(key, 0);
    }

    public static long getLong(Context context, String key, long defaultResult) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getLong(key, defaultResult);
    }

    public static Boolean getBoolean(Context context, String key, Boolean defaultResult) {
        SharedPreferences preferences = getPreferences(context);
        // defaultResult is unboxed to boolean, so it must not be null.
        return preferences.getBoolean(key, defaultResult);
    }

    public static String getString(Context context, String key, String deafultReturn) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getString(key, deafultReturn);
    }

    public static void putInt(Context context, String key, int nameValue) {
        Editor editor = getEditor(context);
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.putInt(key, nameValue).commit();
    }

    public static void putLong(Context context, String key, long nameValue) {
        Editor editor = getEditor(context);
        editor.putLong(key, nameValue).commit();
    }

    public static void putBoolean(Context context, String key, Boolean actionValue) {
        Editor editor = getEditor(context);
        // actionValue is unboxed, so passing null throws NullPointerException.
        editor.putBoolean(key, actionValue).commit();
    }

    public static void putString(Context context, String key, String actionValue) {
        Editor editor = getEditor(context);
        editor.putString(key, actionValue).commit();
    }

    private static synchronized Editor getEditor(Context context) {
        // Synchronized so that concurrent callers share one Editor instance; the first context
        // given creates it.
        if (null == editor) {
            editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        }

        return editor;
    }

    private static SharedPreferences getPreferences(Context context) {
        // Not synchronized, unlike getEditor; the first context given fixes the instance.
        if (null == preferences) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return preferences;
    }
}
