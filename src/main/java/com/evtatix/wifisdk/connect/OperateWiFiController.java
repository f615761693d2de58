package com.evtatix.wifisdk.connect;

import android.content.Context;

import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.controller.WifiAuthController;
import com.evtatix.wifisdk.sdk.IWifiinWifiCallback;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Operator hotspot log-on (apType 1): drives controller/WifiAuthController on a worker thread and
 * reports through SDK. 1005 (logged on) and 1010 (the hotspot was already online) are log-ons;
 * any other code, or an error thrown (2017), is a failure.
 */
public class OperateWiFiController extends ConnectCallback {

    private static final String TAG = "OperateWiFiController";
    private static OperateWiFiController instance = null;

    private AuthCancelToken cancelToken = null;

    public static synchronized OperateWiFiController getInstance() {
        if (instance == null) {
            instance = new OperateWiFiController();
        }
        return instance;
    }

    public void startAuth(final SDK sdk, final Context context, final String partnerKey, final String ssid,
            final int apId, final String psk, final IWifiinWifiCallback callback) {
        final AuthCancelToken token = new AuthCancelToken();
        cancelToken = token;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String msg = null;
                try {
                    WifiAuthController controller = new WifiAuthController(context, token);
                    controller.ssid = ssid;
                    controller.apId = apId;
                    Map<String, Object> status = controller.connectWifi(partnerKey, psk);
                    code = (Integer) status.get("code");
                    msg = (String) status.get("msg");
                } catch (Throwable e) {
                    Log.e(TAG, "connectWifi " + e);
                    code = 2017;
                    msg = "认证过程中发生异常";
                }
                if (code == 1005 || code == 1010) {
                    Map<String, String> linked = new HashMap<String, String>();
                    linked.put("ssid", ssid);
                    linked.put("apid", String.valueOf(apId));
                    linked.put("apType", "1");
                    WiFiinPreferences.setPreferenceString(context, "link_SDK_status", JsonUtils.mapToJson(linked));
                    sdk.recordConnectSuccess(context, ssid, apId, 1, true, code, false, ssid, ssid, "", callback);
                } else {
                    sdk.handleConnectError(context, ssid, code, msg != null ? msg : code == 2053 ? "认证被取消" : "认证失败",
                            ssid, 0, "", "", callback);
                }
            }
        }).start();
    }

    /**
     * Logs off the operator hotspot ssid (portal log-off and the server's) on a worker thread.
     */
    @Override
    public void disconnect(final SDK sdk, final Context context, final String ssid, final int apId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WifiAuthController controller = new WifiAuthController(context, null);
                    controller.ssid = ssid;
                    controller.apId = apId;
                    controller.disconnectWifi(context, WiFiinPreferences.getPreferenceInt(context, "AuthAccountType", 0) == 1, ssid);
                    WiFiinPreferences.setPreferenceString(context, "link_SDK_status", "");
                    sdk.notifyDisconnectSuccess();
                } catch (Throwable e) {
                    Log.e(TAG, "disconnectWifi " + e);
                    sdk.notifyDisconnectError();
                }
            }
        }).start();
    }

    @Override
    public void cancel() {
        if (cancelToken != null) {
            cancelToken.cancel();
        }
    }
}
