package com.chinamobile.app.lib.util;

import android.content.Context;

import com.chinamobile.app.lib.data.BS;

public class SettingUtility {
    private SettingUtility() {
    }

    public static void addCommentToMeCount() {
        int count = getCommentToMeCount() + 1;
        PreferenceUtil.putInt2(getContext(), "commenttome", count);
    }

    public static void clearCommentToMeCount() {
        PreferenceUtil.putInt2(getContext(), "commenttome", 0);
    }

    public static String getAccountAvatar() {
        return PreferenceUtil.getString2(getContext(), "avatar", "");
    }

    public static String getApInfo() {
        return PreferenceUtil.getString2(getContext(), "apinfo", "");
    }

    public static String getAppid() {
        return PreferenceUtil.getString2(getContext(), "appid", "");
    }

    public static String getClientid() {
        return PreferenceUtil.getString2(getContext(), "clientid", "");
    }

    public static int getCommentToMeCount() {
        return PreferenceUtil.getInt2(getContext(), "commenttome", 0);
    }

    private static Context getContext() {
        return BS.getContext();
    }

    public static synchronized String getErrors() {
        return PreferenceUtil.getString2(getContext(), "errors", "");
    }

    public static String getExponent() {
        return PreferenceUtil.getString2(getContext(), "exponent", "");
    }

    public static String getGZS() {
        return PreferenceUtil.getString2(getContext(), "GZSJ", "");
    }

    public static boolean getGeXinIsSended() {
        return PreferenceUtil.getBoolean2(getContext(), "sended", false);
    }

    public static String getHeaderADtime() {
        return PreferenceUtil.getString2(getContext(), "headerad_time", "");
    }

    public static String getInNMinutes() {
        return PreferenceUtil.getString2(getContext(), "nMinutes", "0");
    }

    public static String getIsDayTimeout() {
        return PreferenceUtil.getString2(getContext(), "timeout", "");
    }

    public static boolean getIsDebug() {
        return PreferenceUtil.getBoolean2(getContext(), "isDebug", false);
    }

    /**
     * <b>判断本机器是否安全的</b><br>
     */
    public static boolean getIsSafe() {
        return PreferenceUtil.getBoolean2(getContext(), "IsSafe", false);
    }

    public static String getModulus() {
        return PreferenceUtil.getString2(getContext(), "modulus", "");
    }

    public static String getNickName() {
        return PreferenceUtil.getString2(getContext(), "nick_name", "");
    }

    public static String getPassword() {
        return PreferenceUtil.getString2(getContext(), "password", "");
    }

    public static String getPhoneId() {
        return PreferenceUtil.getString2(getContext(), "phoneid", "");
    }

    public static String getRedirectUrl() {
        return PreferenceUtil.getString2(getContext(), "redirectUrl", "");
    }

    public static long getRefreshTime() {
        return PreferenceUtil.getLong2(getContext(), "refreshTime", System.currentTimeMillis());
    }

    public static String getSsid() {
        return PreferenceUtil.getString2(getContext(), "ssid", "");
    }

    public static String getSsids() {
        return PreferenceUtil.getString2(getContext(), "ssids", "");
    }

    public static String getThisMac() {
        return PreferenceUtil.getString2(getContext(), "thismac", "");
    }

    public static String getUserId() {
        return PreferenceUtil.getString2(getContext(), "user_id", "");
    }

    public static String getUserInfo() {
        return PreferenceUtil.getString2(getContext(), "userinfo", "");
    }

    public static String getUsername() {
        return PreferenceUtil.getString2(getContext(), "username", "");
    }

    public static String getVnoCode() {
        return PreferenceUtil.getString2(getContext(), "vnocode", "");
    }

    public static String getWifipwd() {
        return PreferenceUtil.getString2(getContext(), "Wifipwd", "");
    }

    public static String getWlanacname() {
        return PreferenceUtil.getString2(getContext(), "wlanacname", "");
    }

    public static String getWsmpurl() {
        return PreferenceUtil.getString2(getContext(), "wsmpurl", "");
    }

    public static void setAccountAvatar(String avatar) {
        PreferenceUtil.putString2(getContext(), "avatar", avatar);
    }

    public static void setApInfo(String value) {
        PreferenceUtil.putString2(getContext(), "apinfo", value);
    }

    public static void setAppid(String value) {
        PreferenceUtil.putString2(getContext(), "appid", value);
    }

    public static synchronized void setErrors(String error) {
        PreferenceUtil.putString2(getContext(), "errors", error);
    }

    public static void setExponent(String value) {
        PreferenceUtil.putString2(getContext(), "exponent", value);
    }

    public static void setGZS(String lastTime) {
        PreferenceUtil.putString2(getContext(), "GZSJ", lastTime);
    }

    public static void setGeXinClientid(String clientId) {
        PreferenceUtil.putString2(getContext(), "clientid", clientId);
    }

    public static void setGeXinIsSended(Boolean b) {
        PreferenceUtil.putBoolean2(getContext(), "sended", b);
    }

    public static void setHeaderADtime(String t) {
        PreferenceUtil.putString2(getContext(), "headerad_time", t);
    }

    public static void setInNMinutes(String inNMinutes) {
        PreferenceUtil.putString2(getContext(), "nMinutes", inNMinutes);
    }

    public static void setIsDayTimeout(String nowTime) {
        PreferenceUtil.putString2(getContext(), "timeout", nowTime);
    }

    public static void setIsDebug(boolean isDebug) {
        PreferenceUtil.putBoolean2(getContext(), "isDebug", isDebug);
    }

    public static void setIsSafe(boolean isSafe) {
        PreferenceUtil.putBoolean2(getContext(), "IsSafe", isSafe);
    }

    public static void setModulus(String value) {
        PreferenceUtil.putString2(getContext(), "modulus", value);
    }

    public static void setNickName(String nick_name) {
        PreferenceUtil.putString2(getContext(), "nick_name", nick_name);
    }

    public static void setPassword(String pwd) {
        PreferenceUtil.putString2(getContext(), "password", pwd);
    }

    public static void setPhoneId(String phoneId) {
        PreferenceUtil.putString2(getContext(), "phoneid", phoneId);
    }

    public static void setRedirectUrl(final String url) {
        PreferenceUtil.putString2(getContext(), "redirectUrl", url);
    }

    public static void setRefreshTime(long refreshTime) {
        PreferenceUtil.putLong2(getContext(), "refreshTime", refreshTime);
    }

    public static void setSsid(final String value) {
        PreferenceUtil.putString2(getContext(), "ssid", value);
    }

    public static void setSsids(final String value) {
        PreferenceUtil.putString2(getContext(), "ssids", value);
    }

    public static void setThisMac(String value) {
        PreferenceUtil.putString2(getContext(), "thismac", value);
    }

    public static void setUserId(String text) {
        PreferenceUtil.putString2(getContext(), "user_id", text);
    }

    public static void setUserInfo(String userinfo) {
        PreferenceUtil.putString2(getContext(), "userinfo", userinfo);
    }

    public static void setUsername(String userName) {
        PreferenceUtil.putString2(getContext(), "username", userName);
    }

    public static void setVnoCode(String vnocode) {
        PreferenceUtil.putString2(getContext(), "vnocode", vnocode);
    }

    public static void setWifipwd(String wifipwd) {
        PreferenceUtil.putString2(getContext(), "Wifipwd", wifipwd);
    }

    public static void setWlanacname(String value) {
        PreferenceUtil.putString2(getContext(), "wlanacname", value);
    }

    public static void setWsmpurl(String url) {
        PreferenceUtil.putString2(getContext(), "wsmpurl", url);
    }
}
