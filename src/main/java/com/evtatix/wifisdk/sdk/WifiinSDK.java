package com.evtatix.wifisdk.sdk;

import android.content.Context;

import com.evtatix.wifisdk.connect.SDK;
import com.evtatix.wifisdk.entity.Ap;
import com.evtatix.wifisdk.jni.JNI;
import com.evtatix.wifisdk.tools.Log;

import java.util.List;

/**
 * Every method checks sdk for null first, because init leaves it null when native verification
 * fails. Connect methods then report code 2049 through the callback. Query methods return "",
 * false or -1.
 */
public class WifiinSDK {

    private String tag = "WifiinSDK";
    private static volatile WifiinSDK wifiinSDK = null;

    private SdkInterface sdk = null;

    private static String sdkName = "WiFiinSDK-2.6.36-release.jar";

    private WifiinSDK(Context context) {
        init(context);
    }

    /**
     * Only the first context passed builds the instance. Later calls get the same object and
     * ignore their context.
     */
    public static WifiinSDK getInstance(Context context) {
        WifiinSDK instance = wifiinSDK;
        if (instance == null) {
            Log.i("==1==", "======2=====");
            synchronized (WifiinSDK.class) {
                Log.i("==1==", "======3=====");
                instance = wifiinSDK;
                if (instance == null) {
                    Log.i("==1==", "======4=====");
                    instance = new WifiinSDK(context);
                    wifiinSDK = instance;
                }
            }
        }

        return instance;
    }

    /**
     * Native verification must run before SDK.getInstance. If the library is missing, the error is
     * caught, sdk stays null, and every later call takes the 2049 or default path.
     */
    private void init(Context context) {

        try {
            JNI.getInstance().verified(context);
            Log.i(tag, "start load SO file");
        } catch (UnsatisfiedLinkError e) {
            Log.e(tag, "===jni init fail==1=");
            e.printStackTrace();
            return;
        } catch (ExceptionInInitializerError e) {
            Log.e(tag, "===jni init fail==2=");
            e.printStackTrace();
            return;
        }

        sdk = SDK.getInstance(context);

    }

    /**
     * 是否开启日志
     * 
     * @param swichLog
     *            开启true
     */
    public void switchLog(boolean swichLog) {
        // Sets a static flag on Log, so the switch applies to the whole process, not just this
        // instance.
        Log.enabled = swichLog;
    }

    /**
     * 取消连接
     */
    public void cancelConnect() {
        // There is no callback here, so a failed load is only logged.
        if (sdk != null)
            sdk.cancelConnect();
        else
            Log.e(tag, "2049sdk 加载失败");
    }

    /**
     * 普通连接，异步的方式，通过iWifiinWifiCallback回调告知连接结果。
     */
    public void connect(Context context, String ssid, String account,
            String password, String appid, String ip, String model,
            String sdkVersion, int protocolType,
            IWifiinWifiCallback iWifiinWifiCallback) {
        if (sdk != null)
            sdk.connect(context, ssid, account, password, appid, ip, model,
                    sdkVersion, protocolType, iWifiinWifiCallback);
        else {
            // "未知" is passed as the ssid because no connection attempt was made.
            if (iWifiinWifiCallback != null)
                iWifiinWifiCallback.onConnectError(2049, "sdk 加载失败", "未知");
        }

    }

    /**
     * 连接商用WiFi，异步的方式，通过iWifiinWifiCallback回调告知连接结果。
     */
    public void connectBusinessWiFi(Context context, String ssid,
            int appserverCrackCode, String appid, String model,
            String markPhone, String province, String city, String area,
            String cinemaName, String cinemaCode, String tag,
            int connectMode, IWifiinWifiCallback iWifiinWifiCallback) {
        if (sdk != null)
            sdk.connectBusinessWiFi(context, ssid, appserverCrackCode, appid,
                    model, markPhone, province, city, area, cinemaName,
                    cinemaCode, tag, connectMode, iWifiinWifiCallback);
        else {
            if (iWifiinWifiCallback != null)
                iWifiinWifiCallback.onConnectError(2049, "sdk 加载失败", "未知");
        }

    }

    /**
     * 注销连接
     */
    public void disConnect(Context context) {
        // Exceptions are printed and swallowed. The caller is never told that disconnecting
        // failed.
        try {
            if (sdk != null)
                sdk.disConnect(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取当前的ssid
     */
    public String getCurentSSID() {
        // Returns "" both when the SDK is not loaded and on exception, so callers cannot tell
        // these apart from an empty SSID.
        try {
            if (sdk != null)

                return sdk.getCurentSSID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 取范围内可连接的热点
     */
    public void getNearHotFromServer(Context ctx, List<Ap> aps,
            double lat, double lng,GetNearHotCallBack callBack) {
        try {
            if (sdk != null)
                sdk.getNearHotFromServer(ctx, aps, lat, lng , callBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否已经绑定
     */
    public boolean isBind(Context context, String account) {
        try {
            if (sdk != null)

                return sdk.isBind(context, account);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // false also covers an SDK that is not loaded and any exception.
        return false;
    }

    /**
     * 是否已经连接
     */
    public boolean isConnected() {
        try {
            if (sdk != null)
                return sdk.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 成员绑定
     * 
     * @param context
     * @param account
     * @param tag
     * @param iWifiinBindCallback
     */
    public void memberBind(Context context, String account, String tag,
            IWifiinMemberBindCallback iWifiinBindCallback) {
        // The catch also covers exceptions thrown from the caller's onFail.
        try {
            if (sdk != null)
                sdk.memberBind(context, account, tag, iWifiinBindCallback);
            else {
                if (iWifiinBindCallback != null)
                    iWifiinBindCallback.onFail(2049, "sdk 加载失败");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放
     */
    public void release() {
        // Clears both sdk and the singleton, so the next getInstance runs native verification
        // again. Anyone still holding this object gets only the failure paths.
        try {
            if (sdk != null) {
                sdk.release();
                sdk = null;
            }
            if (wifiinSDK != null) {
                wifiinSDK = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 短信验证连接
     */
    public void smsCodeAuthBusinessWifi(Context context, String ssid,
            int appserverCrackCode, String appid, String model, String gdx_phone,
            IWifiinWifiCallback api) {
        if (sdk != null)
            sdk.smsCodeAuthBusinessWifi(context, ssid, appserverCrackCode,
                    appid, model, gdx_phone, api);
        else {
            if (api != null)
                api.onConnectError(2049, "sdk 加载失败", "未知");
        }

    }

    /**
     * 连接商用WiFi，同步的方式，通过iWifiinWifiCallback回调告知连接结果。
     */
    public void syncConnectBusinessWiFi(Context ctx, String ssid,
            int appserverCrackCode, String appid, String model,
            String markPhone, String province, String city, String area,
            int connectTimeout,
            IWifiinWifiCallback iWifiinWifiCallback) {

        if (sdk != null)
            sdk.syncConnectBusinessWiFi(ctx, ssid, appserverCrackCode, appid,
                    model, markPhone, province, city, area,
                    connectTimeout, iWifiinWifiCallback);
        else {
            if (iWifiinWifiCallback != null)
                iWifiinWifiCallback.onConnectError(2049, "sdk 加载失败", "未知");
        }

    }

    /**
     * 更新账户信息
     * 
     * @return 1更新成功,0更新失败,-1未加载或异常
     */
    public int updateLocalAccounts(Context context) {
        // -1 keeps "not loaded or exception" separate from 0, which is a real update failure.
        int result = -1;
        try {
            if (sdk != null)

                return sdk.updateLocalAccounts(context) ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
