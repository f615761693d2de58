package com.sysaren.linkme.lib.biswifi.third.wifiin;

import android.content.Context;

import com.evtatix.wifisdk.sdk.WifiinSDK;

/**
 * 初韵WIFI SDK Helper类
 */
public class WifiinSdkHelper {
  /**
   * Runs the SDK's synchronous connect on a new named thread, so this returns at once and results
   * arrive only through callback. Coordinates go as strings, e.g. 31.5 becomes "31.5".
   */
  public static void connectBusinessWifi(final Context context, String tenantId, int category, String deviceId,
                                         String bssid, String ssid, String connPassword, final double latitude, final double longitude, int mac,
                                         final WifiCallbackAdapter callback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        WifiinSDK.getInstance(context).syncConnectBusinessWiFi(context, tenantId, category, deviceId,
            bssid, ssid, connPassword, String.valueOf(latitude), String.valueOf(longitude), mac, callback);
      }
    }, "ChuLianSDK-ConnectBusinessThread").start();
  }

  public static void bindMember(Context context, String phone, String guid, MemberBindCallbackAdapter callback) {
    // If guid is already bound nothing is called, so callback never fires.
    if (!isBind(context, guid)) {
      // 绑定WIFI账号
      WifiinSDK.getInstance(context).memberBind(context, phone, guid, callback);
    }
  }

  public static void switchLog(Context context, boolean enabled) {
    // 日志切换
    WifiinSDK.getInstance(context).switchLog(enabled);
  }

  public static boolean isBind(Context context, String guid) {
    // 是否绑定SDK
    return WifiinSDK.getInstance(context).isBind(context, guid);
  }

  /**
   * Unlike connectBusinessWifi, this calls the SDK on the caller's thread.
   */
  public static void connect(Context context, String tenantId, String deviceId, String bssid, String ssid,
                              String connPassword, double latitude, double longitude, int mac, WifiCallbackAdapter callback) {
    // 连接WIFI接口
    WifiinSDK.getInstance(context).connect(context, tenantId, deviceId, bssid, ssid, connPassword,
        String.valueOf(latitude), String.valueOf(longitude), mac, callback);
  }

  public static void disConnect(Context context) {
    // 断开WIFI
    WifiinSDK.getInstance(context).disConnect(context);
  }

  public static void cancelConnect(Context context) {
    // 提前终止WIFI链接操作
    WifiinSDK.getInstance(context).cancelConnect();
  }

  public static void release(Context context) {
    // 释放SDK资源
    WifiinSDK.getInstance(context).release();
  }
}
