package com.chinamobile.app.lib.logic;

import android.content.Context;
import android.os.Handler;

import com.chinamobile.app.lib.inter.Constants;

import java.util.HashMap;

/**
 * Wi-Fi广告登录和注销的接口类。
 * 
 */
public final class WifiInterface {

    /**
     * 设置是否开启调试日志。
     * 
     * @param flag
     *            true为debug模式，开启各流程中的日志。 false为release模式。
     */
    public static void enableDebug(boolean flag) {
        // Both flags must be set: DebugLog gates its own output, while Constants.DEBUG gates the
        // stack traces printed by the stores and the request code.
        DebugLog.setEnabled(flag);
        Constants.DEBUG = flag;
    }

    /**
     * 返回当前设置的SSID名称。
     */
    public static String getSettedSsid() {
        // The SSID is read from the static PortalManager.ssid field, not through the instance.
        PortalManager.getInstance();
        getWifiSrv();
        return PortalManager.ssid;
    }

    /**
     * 设置用户账户或手机号。
     * 
     * @param user_info
     *            用户账户或手机号
     */
    public static void setUserInfo(String user_info) {
        getWifiSrv().setUserInfo(user_info);
    }

    /**
     * 读取设置的用户账户或手机号。
     * 
     * @return string 用户账户或手机号
     */
    public static String getUserInfo() {
        return getWifiSrv().getUserInfo();
    }

    /**
     * 检查广告登录或注销的前置条件是否满足。
     * 
     * @param times
     *            允许的尝试次数（检测在调用线程中进行，次数过多会阻塞调用线程）
     * @param timeout
     *            每次检测的超时时间（毫秒）
     * @return 最后一次检测的结果，结果为0或1时不再重试
     */
    public static int checkEnv(int times, int timeout) {
        // Stays -1 when times is zero or negative, because no check runs then.
        int status = -1;
        int i = 0;
        PortalManager pm = PortalManager.getInstance();
        // Checks run one after another on the calling thread. Only a status of 0 or 1 ends the
        // loop early; any other value is retried until times checks have run.
        while (i < times) {
            status = pm.checkStatus(timeout);
            if (status == 0) {
                break;
            }
            if (status == 1) {
                break;
            }
            i++;
        }
        return status;
    }

    /**
     * 进行广告登录操作。
     * 
     * @param handler
     *            执行SDK后返回结果的消息处理器。
     * @param userNo
     *            用户号码
     * @param timeout
     *            广告登录请求的超时时间（毫秒）
     */
    public static void doLogon(final Handler handler, String userNo, int timeout) {
        PortalManager.getInstance().doLogon(handler, userNo, timeout);
    }

    /**
     * 进行广告注销操作。
     * 
     * @param handler
     *            执行SDK后返回结果的消息处理器。
     * @param userNo
     *            用户号码
     * @param timeout
     *            广告注销请求的超时时间（毫秒）
     */
    public static void doLogout(final Handler handler, String userNo, int timeout) {
        PortalManager.getInstance().doLogout(handler, userNo, timeout);
    }

    /**
     * 获取公钥模数。
     */
    public static String getModulus() {
        return PortalManager.getInstance().getModulus();
    }

    /**
     * 设置公钥模数。
     * 
     * @param modulus
     *            公钥模数
     */
    public static void setModulus(String modulus) {
        PortalManager.getInstance().setModulus(modulus);
    }

    /**
     * 获取公钥指数。
     */
    public static String getExponent() {
        return PortalManager.getInstance().getExponent();
    }

    /**
     * 设置公钥指数。
     * 
     * @param exponent
     *            公钥指数
     */
    public static void setExponent(String exponent) {
        PortalManager.getInstance().setExponent(exponent);
    }

    /**
     * 获取appid。
     */
    public static String getAppid() {
        return PortalManager.getInstance().getAppid();
    }

    /**
     * 设置appid。
     * 
     * @param appid
     *            应用标号
     */
    public static void setAppid(String appid) {
        PortalManager.getInstance().setAppid(appid);
    }

    /**
     * 判断当前是否登录在线。
     */
    public static boolean isOnline(int timeout) {
        return PortalManager.getInstance().isOnline(timeout);
    }

    /**
     * 检测当前网络是否是 Wi-Fi 接入方式。
     */
    public static boolean checkWifi() {
        return PortalManager.getInstance().checkWifi();
    }

    /**
     * 返回当前网络接入方式。
     */
    public static int getCurNetType() {
        return PortalManager.getInstance().getCurNetType();
    }

    public static String getLocationOfHeader(int timeout) {
        return PortalManager.getInstance().getLocationOfHeader(timeout);
    }

    public static String getApInfo(int timeout) {
        return PortalManager.getInstance().getApInfo(timeout);
    }

    /**
     * Returns the static map field itself, so any change the caller makes is seen by every other
     * reader.
     */
    public static HashMap<String, String> apParamsMap() {
        PortalManager.getInstance();
        getWifiSrv();
        return PortalManager.apParamsMap;
    }

    @Deprecated
    public static void setSdkMode(boolean flag) {
        Constants.SDK_MODE = flag;
    }

    public static void init(Context context) {
        PortalManager.create(context);
    }

    public static void initEnv(String wsmpurl, String ssid, String vnocode) {
        PortalManager.initEnv(wsmpurl, ssid, vnocode);
    }

    private static PortalManager getWifiSrv() {
        return PortalManager.getInstance();
    }

}
