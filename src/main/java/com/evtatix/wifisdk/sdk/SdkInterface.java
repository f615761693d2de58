package com.evtatix.wifisdk.sdk;

import android.content.Context;

import com.evtatix.wifisdk.entity.Ap;

import java.util.List;

/**
 * The implementation comes from SDK.getInstance and is reached only through WifiinSDK. WifiinSDK
 * skips every call when loading failed.
 */
public interface SdkInterface {

    /** 是否已经绑定 */
    public abstract boolean isBind(Context context, String account);

    /** 本地账号更新 */
    public abstract boolean updateLocalAccounts(Context context);

    /**
     * 普通连接 异步连接 iWifiinWifiCallback异步回调
     */
    public abstract void connect(Context ctx, String ssid, String account,
            String password, String appid, String ip, String model,
            String sdkVersion, int protocolType, IWifiinWifiCallback callback);

    /**
     * 商用WiFi连接 异步连接 iWifiinWifiCallback异步回调
     */
    public abstract void connectBusinessWiFi(Context ctx, String ssid,
            int appserverCrackCode, String appid, String model, String phone,
            String identity, String identityType, String certtype,
            String relationid, String cardcode, String version,
            int connectMode, IWifiinWifiCallback iWifiinWifiCallback);

    /**
     * 同步连接 iWifiinWifiCallback同步回调
     */
    public abstract void syncConnectBusinessWiFi(Context ctx, String ssid,
            int appserverCrackCode, String appid, String model, String phone,
            String city, String identity, String identityType,
            int connectMode, IWifiinWifiCallback iWifiinWifiCallback);

    /**
     * 短信验证码认证接口
     */
    public abstract void smsCodeAuthBusinessWifi(Context context, String ssid,
            int code, String appid, String model, String gdx_phone,
            IWifiinWifiCallback api);

    /** 断开Wifi连接 */
    public abstract void disConnect(Context context);

    /**
     * 成员绑定
     */
    public abstract void memberBind(Context context, final String mobile,
            String code, IWifiinMemberBindCallback iWifiinMemberBindCallback);

    /** 释放资源 */
    public abstract void release();

    /** 是否连接Wifi */
    public abstract boolean isConnected();

    /** 取消连接Wifi */
    public abstract void cancelConnect();

    /**
     * WifiinSDK returns "" when there is no implementation or this call throws.
     */
    public abstract String getCurentSSID();

    /** SDK的版本号 */
    public abstract String getVersion();

    /**
     * 取范围内可连接的热点
     */
    public abstract void getNearHotFromServer(Context context, List<Ap> aps,
            double lat, double lng, GetNearHotCallBack call);
}
