package com.evtatix.wifisdk.jni;

import android.content.Context;

import com.evtatix.wifisdk.tools.Log;

public class JNI {

    private static JNI jni = null;
    private static String tag = "JNI";

    /**
     * The first access to this class runs the library load below.
     */
    public static JNI getInstance() {
        if (jni == null) {
            jni = new JNI();
        }
        return jni;
    }

    static {
        // Load errors are logged, not rethrown, so class setup still succeeds. Native calls then
        // throw UnsatisfiedLinkError, which WifiinSDK.init catches.
        try {
            System.loadLibrary("wifiin-jni");
        } catch (ExceptionInInitializerError e) {
            Log.e("JNI", "====jni load fail==1==");
        } catch (UnsatisfiedLinkError e) {
            Log.e("JNI", "====jni load fail==2==");
        }
    }

    /**
     * 校验
     */
    public native int verified(Context context);

    /**
     * 加密
     */
    public native String getEncrypt(String value, boolean flag);

    /**
     * 解密
     */
    public native String getDecrypt(String value, boolean flag);

    public native String getAccountUpdateURL();

    public native String getActivateURL();

    public native String getApListURL();

    public native String getCertification(Context context);

    public native String getEventURL();

    public native String getKeyHash(Context context);

    public native String getNearHotURL();

    public native String getNeighboringInfoUrl();

    public native String getNotifyConnectionURL();

    public native String getOfflineURL();

    public native String getRetriveAccountURL();

    public native String getSDKVersionURL();

    public native String getSendHeartURL();

    public native String getUpLoadApInfoURL();

    public native String getUploadEventURL();

    public native String getUserLoginURL();

    public native String getVerifyCode(String a, String b);

    public native String getWifiShareURL();

    public native String updateAccount(String account, int userId);
}
