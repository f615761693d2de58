/*
 * Gives static, typed access to app preference values. Each getter and setter pair shares one
 * fixed key string and gets its Context from BS.getContext on every call. Missing string keys read
 * as "", except "nMinutes", which reads as "0". Missing booleans read as false, the comment count
 * reads as 0, and the refresh time reads as the current time.
 */
package com.chinamobile.app.lib.util;

import android.content.Context;

import com.chinamobile.app.lib.data.BS;

public class SettingUtility {
    /**
     * Private, so the class cannot be instantiated from outside.
     */
    private SettingUtility() {
    }

    public static void addCommentToMeCount() {
        // Read then write: a stored 4 becomes 5, and a missing key counts as 0, so the first call
        // stores 1.
        int count = getCommentToMeCount() + 1;
        PreferenceUtil.putInt(getContext(), "commenttome", count);
    }

    public static void clearCommentToMeCount() {
        // Writes 0 rather than removing the key; either way, getCommentToMeCount then returns 0.
        PreferenceUtil.putInt(getContext(), "commenttome", 0);
    }

    public static String getAccountAvatar() {
        return PreferenceUtil.getString(getContext(), "avatar", "");
    }

    public static String getApInfo() {
        return PreferenceUtil.getString(getContext(), "apinfo", "");
    }

    public static String getAppid() {
        return PreferenceUtil.getString(getContext(), "appid", "");
    }

    /**
     * The key "clientid" is written by setGeXinClientid, as there is no setClientid.
     */
    public static String getClientid() {
        return PreferenceUtil.getString(getContext(), "clientid", "");
    }

    /**
     * The default of 0 is the value addCommentToMeCount starts from.
     */
    public static int getCommentToMeCount() {
        return PreferenceUtil.getInt(getContext(), "commenttome", 0);
    }

    private static Context getContext() {
        // Fetched on every call rather than cached in this class.
        return BS.getContext();
    }

    /**
     * Synchronized on the class together with setErrors, so these two calls never overlap each
     * other.
     */
    public static synchronized String getErrors() {
        return PreferenceUtil.getString(getContext(), "errors", "");
    }

    public static String getExponent() {
        return PreferenceUtil.getString(getContext(), "exponent", "");
    }

    /**
     * The getter name and key differ: this reads "GZSJ", the key setGZS writes.
     */
    public static String getGZS() {
        return PreferenceUtil.getString(getContext(), "GZSJ", "");
    }

    public static boolean getGeXinIsSended() {
        return PreferenceUtil.getBoolean(getContext(), "sended", false);
    }

    public static String getHeaderADtime() {
        return PreferenceUtil.getString(getContext(), "headerad_time", "");
    }

    /**
     * Returns a string that defaults to "0" rather than "", so callers parsing it as a number get
     * 0 when it is unset.
     */
    public static String getInNMinutes() {
        return PreferenceUtil.getString(getContext(), "nMinutes", "0");
    }

    public static String getIsDayTimeout() {
        return PreferenceUtil.getString(getContext(), "timeout", "");
    }

    /**
     * Keys are case-sensitive: this one is "isDebug", while getIsSafe reads "IsSafe".
     */
    public static boolean getIsDebug() {
        return PreferenceUtil.getBoolean(getContext(), "isDebug", false);
    }

    /**
     * <b>判断本机器是否安全的</b><br>
     */
    public static boolean getIsSafe() {
        return PreferenceUtil.getBoolean(getContext(), "IsSafe", false);
    }

    public static String getModulus() {
        return PreferenceUtil.getString(getContext(), "modulus", "");
    }

    public static String getNickName() {
        return PreferenceUtil.getString(getContext(), "nick_name", "");
    }

    public static String getPassword() {
        return PreferenceUtil.getString(getContext(), "password", "");
    }

    public static String getPhoneId() {
        return PreferenceUtil.getString(getContext(), "phoneid", "");
    }

    public static String getRedirectUrl() {
        return PreferenceUtil.getString(getContext(), "redirectUrl", "");
    }

    public static long getRefreshTime() {
        // With no stored value the current time is returned, so time elapsed since the last
        // refresh reads as zero until setRefreshTime is called.
        return PreferenceUtil.getLong(getContext(), "refreshTime", System.currentTimeMillis());
    }

    public static String getSsid() {
        return PreferenceUtil.getString(getContext(), "ssid", "");
    }

    public static String getSsids() {
        return PreferenceUtil.getString(getContext(), "ssids", "");
    }

    public static String getThisMac() {
        return PreferenceUtil.getString(getContext(), "thismac", "");
    }

    public static String getUserId() {
        return PreferenceUtil.getString(getContext(), "user_id", "");
    }

    public static String getUserInfo() {
        return PreferenceUtil.getString(getContext(), "userinfo", "");
    }

    public static String getUsername() {
        return PreferenceUtil.getString(getContext(), "username", "");
    }

    public static String getVnoCode() {
        return PreferenceUtil.getString(getContext(), "vnocode", "");
    }

    /**
     * The key "Wifipwd" starts with a capital letter; a lowercase key would be a different entry.
     */
    public static String getWifipwd() {
        return PreferenceUtil.getString(getContext(), "Wifipwd", "");
    }

    public static String getWlanacname() {
        return PreferenceUtil.getString(getContext(), "wlanacname", "");
    }

    public static String getWsmpurl() {
        return PreferenceUtil.getString(getContext(), "wsmpurl", "");
    }

    public static void setAccountAvatar(String avatar) {
        PreferenceUtil.putString(getContext(), "avatar", avatar);
    }

    public static void setApInfo(String value) {
        PreferenceUtil.putString(getContext(), "apinfo", value);
    }

    public static void setAppid(String value) {
        // Stored under "appid"; getAppid returns "" until this is called.
        PreferenceUtil.putString(getContext(), "appid", value);
    }

    public static synchronized void setErrors(String error) {
        // Replaces the whole stored string, so appending requires reading getErrors first.
        PreferenceUtil.putString(getContext(), "errors", error);
    }

    public static void setExponent(String value) {
        PreferenceUtil.putString(getContext(), "exponent", value);
    }

    public static void setGZS(String lastTime) {
        PreferenceUtil.putString(getContext(), "GZSJ", lastTime);
    }

    public static void setGeXinClientid(String clientId) {
        // Writes the key that getClientid reads.
        PreferenceUtil.putString(getContext(), "clientid", clientId);
    }

    public static void setGeXinIsSended(Boolean b) {
        // Pairs with getGeXinIsSended, which reads false until this writes "sended".
        PreferenceUtil.putBoolean(getContext(), "sended", b);
    }

    public static void setHeaderADtime(String t) {
        PreferenceUtil.putString(getContext(), "headerad_time", t);
    }

    public static void setInNMinutes(String inNMinutes) {
        PreferenceUtil.putString(getContext(), "nMinutes", inNMinutes);
    }

    public static void setIsDayTimeout(String nowTime) {
        PreferenceUtil.putString(getContext(), "timeout", nowTime);
    }

    public static void setIsDebug(boolean isDebug) {
        PreferenceUtil.putBoolean(getContext(), "isDebug", isDebug);
    }

    public static void setIsSafe(boolean isSafe) {
        // Writes "IsSafe", the capitalised key that getIsSafe reads.
        PreferenceUtil.putBoolean(getContext(), "IsSafe", isSafe);
    }

    public static void setModulus(String value) {
        PreferenceUtil.putString(getContext(), "modulus", value);
    }

    public static void setNickName(String nick_name) {
        PreferenceUtil.putString(getContext(), "nick_name", nick_name);
    }

    public static void setPassword(String pwd) {
        PreferenceUtil.putString(getContext(), "password", pwd);
    }

    public static void setPhoneId(String phoneId) {
        PreferenceUtil.putString(getContext(), "phoneid", phoneId);
    }

    public static void setRedirectUrl(final String url) {
        PreferenceUtil.putString(getContext(), "redirectUrl", url);
    }

    public static void setRefreshTime(long refreshTime) {
        // Replaces the current-time default of getRefreshTime; storing epoch milliseconds keeps it
        // in the same units as that default.
        PreferenceUtil.putLong(getContext(), "refreshTime", refreshTime);
    }

    public static void setSsid(final String value) {
        PreferenceUtil.putString(getContext(), "ssid", value);
    }

    public static void setSsids(final String value) {
        PreferenceUtil.putString(getContext(), "ssids", value);
    }

    public static void setThisMac(String value) {
        PreferenceUtil.putString(getContext(), "thismac", value);
    }

    public static void setUserId(String text) {
        PreferenceUtil.putString(getContext(), "user_id", text);
    }

    public static void setUserInfo(String userinfo) {
        PreferenceUtil.putString(getContext(), "userinfo", userinfo);
    }

    public static void setUsername(String userName) {
        PreferenceUtil.putString(getContext(), "username", userName);
    }

    public static void setVnoCode(String vnocode) {
        PreferenceUtil.putString(getContext(), "vnocode", vnocode);
    }

    public static void setWifipwd(String wifipwd) {
        // Uses the same capitalised "Wifipwd" key as getWifipwd.
        PreferenceUtil.putString(getContext(), "Wifipwd", wifipwd);
    }

    public static void setWlanacname(String value) {
        PreferenceUtil.putString(getContext(), "wlanacname", value);
    }

    public static void setWsmpurl(String url) {
        // Pairs with getWsmpurl, which returns "" until this is set.
        PreferenceUtil.putString(getContext(), "wsmpurl", url);
    }
}
