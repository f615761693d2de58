/*
 * Static helpers that fetch the SDK singleton through WifiinSDK.getInstance(context) on each call
 * and forward to it. Only connectBusinessWifi moves its work to a new named thread and returns at
 * once; the other methods run on the caller's thread. Coordinates go to the SDK as strings, so
 * latitude 31.5 becomes "31.5".
 */
package com.sysaren.linkme.lib.biswifi.third.wifiin;

import android.content.Context;

import com.evtatix.wifisdk.sdk.WifiinSDK;

/**
 * 初韵WIFI SDK Helper类
 */
public class WifiinSdkHelper {
  public static void connectBusinessWifi(final Context context, String openKey, int category, String ssid,
                                         String country, String province, String city, final double latitude, final double longitude, int locationType,
                                         final WifiCallbackAdapter callback) {
    // Running the call on its own thread returns control to the caller at once; outcomes arrive
    // only through callback, since nothing is returned.
    new Thread(new Runnable() {
      @Override
      public void run() {
        WifiinSDK.getInstance(context).syncConnectBusinessWiFi(context, openKey, category, ssid,
            country, province, city, String.valueOf(latitude), String.valueOf(longitude), locationType, callback);
      }
    }, "ChuLianSDK-ConnectBusinessThread").start();
  }

  public static void bindMember(Context context, String accountKey, String openId, MemberBindCallbackAdapter callback) {
    // If openId is already bound nothing is called, so callback never fires.
    if (!isBind(context, openId)) {
      // 绑定WIFI账号
      WifiinSDK.getInstance(context).memberBind(context, accountKey, openId, callback);
    }
  }

  public static void switchLog(Context context, boolean enabled) {
    // 日志切换
    WifiinSDK.getInstance(context).switchLog(enabled);
  }

  /**
   * Asks the SDK whether openId is bound; bindMember uses it to skip a second bind.
   */
  public static boolean isBind(Context context, String openId) {
    // 是否绑定SDK
    return WifiinSDK.getInstance(context).isBind(context, openId);
  }

  public static void connect(Context context, String openKey, String ssid, String country, String province,
                              String city, double latitude, double longitude, int locationType, WifiCallbackAdapter callback) {
    // 连接WIFI接口
    WifiinSDK.getInstance(context).connect(context, openKey, ssid, country, province, city,
        String.valueOf(latitude), String.valueOf(longitude), locationType, callback);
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
