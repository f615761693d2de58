package com.sysaren.linkme.lib.biswifi.third.chinamobile;

import android.content.Context;
import android.os.Handler;

import com.chinamobile.app.lib.logic.WifiInterface;

/**
 * 中国移动WIFI SDK Helper类
 */
public class ChinaMobileWifiHelper {
    /**
     * Static, so it is shared across the whole process.
     */
    private static boolean hasInit = false;

    /**
     * 初始化SDK，只执行一次
     */
    public static void init(Context context, boolean enableDebug) {
        // Later calls are ignored, even with a different enableDebug value.
        if (!hasInit) {
            hasInit = true;
            WifiInterface.init(context);
            WifiInterface.enableDebug(enableDebug);
        }
    }

    public static void initEnv(String appId, String mobile, String channelId) {
        WifiInterface.initEnv(appId, mobile, channelId);
    }

    public static void initEnvDefault(String appId, String mobile) {
        // Uses the fixed channel id "PINGAN".
        initEnv(appId, mobile, "PINGAN");
    }

    public static int checkEnv(int serverType, int landingType) {
        return WifiInterface.checkEnv(serverType, landingType);
    }

    public static void logon(Handler handler, String appId, int serverType) {
        WifiInterface.doLogon(handler, appId, serverType);
    }

    public static void logout(Handler handler, String appId, int serverType) {
        WifiInterface.doLogout(handler, appId, serverType);
    }
}
