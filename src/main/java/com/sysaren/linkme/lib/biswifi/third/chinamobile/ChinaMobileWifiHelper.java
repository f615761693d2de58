/*
 * Static pass-through to the SDK's WifiInterface. Each method forwards its arguments unchanged and
 * returns whatever the SDK returns, and logon and logout pass the caller's Handler along.
 */
package com.sysaren.linkme.lib.biswifi.third.chinamobile;

import android.content.Context;
import android.os.Handler;

import com.chinamobile.app.lib.logic.WifiInterface;

/**
 * 中国移动WIFI SDK Helper类
 */
public class ChinaMobileWifiHelper {
    private static boolean hasInit = false;

    /**
     * 初始化SDK，只执行一次
     */
    public static void init(Context context, boolean enableDebug) {
        // The static flag lets init run only once per class loader; later calls, even with a
        // different enableDebug, change nothing.
        if (!hasInit) {
            hasInit = true;
            WifiInterface.init(context);
            WifiInterface.enableDebug(enableDebug);
        }
    }

    public static void initEnv(String serverUrl, String ssid, String vnoCode) {
        WifiInterface.initEnv(serverUrl, ssid, vnoCode);
    }

    public static void initEnvDefault(String serverUrl, String ssid) {
        // Uses the fixed VNO code "PINGAN".
        initEnv(serverUrl, ssid, "PINGAN");
    }

    /**
     * Returns the SDK's integer result as is; times and timeoutMs are passed through unchecked.
     */
    public static int checkEnv(int times, int timeoutMs) {
        return WifiInterface.checkEnv(times, timeoutMs);
    }

    public static void logon(Handler handler, String openKey, int timeoutMs) {
        WifiInterface.doLogon(handler, openKey, timeoutMs);
    }

    public static void logout(Handler handler, String openKey, int timeoutMs) {
        WifiInterface.doLogout(handler, openKey, timeoutMs);
    }
}
