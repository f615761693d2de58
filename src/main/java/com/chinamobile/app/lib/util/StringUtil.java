package com.chinamobile.app.lib.util;

import android.content.Context;

import java.io.IOException;

/**
 * 功能：字符串工具，以及读取保存的默认网络参数
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    public static String getWsmpUrl(Context context) throws IOException {
        return read(context, "wsmpurl");
    }

    public static String getVnocode(Context context) throws IOException {
        return read(context, "vnocode");
    }

    public static String getSsid(Context context) throws IOException {
        return read(context, "ssid");
    }

    /**
     * The value saved under the key SettingUtility uses; IOException when none is saved, so the
     * caller keeps its current value.
     */
    private static String read(Context context, String key) throws IOException {
        String value = PreferenceUtil.getString(context, key, "");
        if (!isNotEmpty(value)) {
            throw new IOException("no saved " + key);
        }
        return value;
    }
}
