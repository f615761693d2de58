/*
 * Runs one hotspot connection as an AsyncTask. The background step loads client accounts, joins
 * the Wi-Fi network through a fresh WifiConnector, then hands the accounts and the bound network
 * to the owner's connectByApId, recording times and outcomes in owner.localState along the way. A
 * successful join publishes progress, which becomes a 1003 notice on the UI thread. The final
 * status travels in a map under "code" and is routed on the UI thread to the owner's success,
 * SMS-wait or failure handling. One AuthCancelToken is shared by both stages.
 */
package com.evtatix.wifisdk.connect;

import android.content.Context;
import android.net.Network;
import android.os.Build;

import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdk.IWifiinWifiCallback;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ConnectTask extends AsyncConnectTask {

    final BusinessWifiController owner;
    final Context context;
    final String ssid;
    final int connectType;
    final String password;
    final String authType;
    final String encryption;
    final String extraInfo;
    final SDK sdkInstance;
    final IWifiinWifiCallback callback;

    /**
     * Written in the background step from connector.getNetwork() and read in handleResult; it is
     * null when the join took the already-connected path or no Wi-Fi request was bound.
     */
    private Network network;

    /**
     * Each stage polls this token itself; cancel() does not stop the AsyncTask, so onPostExecute
     * still runs and a 2053 result goes to notifyResult.
     */
    private AuthCancelToken cancelToken = new AuthCancelToken();

    /**
     * @param context     安卓上下文的
     * @param ssid        热点名称
     * @param password    热点密码
     * @param encryption  安全类型
     * @param extraInfo   拓展参数
     * @param sdkInstance SDK 对象实例
     * @param callback    注册回调对象
     */
    ConnectTask(BusinessWifiController owner, Context context, String ssid,
                int connectType, String password, String password2, String encryption, String extraInfo,
                SDK sdkInstance, IWifiinWifiCallback callback) {
        this.owner = owner;
        this.context = context;
        this.ssid = ssid;
        this.connectType = connectType;
        this.password = password;
        // The constructor's password2 is kept as authType and passed to WifiConnector.connect as
        // its encryption string, while encryption goes only to connectByApId.
        this.authType = password2;
        this.encryption = encryption;
        this.extraInfo = extraInfo;
        this.sdkInstance = sdkInstance;
        this.callback = callback;
    }

    protected Map connectInBackground(Integer... values) {

        owner.onSsidPrepared(context, ssid);

        Map m = new HashMap();

        owner.localState.put("LocalGetAccountStartTime", com.evtatix.wifisdk.common.DeviceIdentity.getTime());
        List<ClientAccount> servers = CommonUtils.getClientAccounts(context, connectType);
        int statusCode;
        // Cancellation is checked after the account lookup and before any Wi-Fi change is made.
        if (cancelToken != null && cancelToken.isCancelled()) {
            statusCode = 2053;
            m.put("code", statusCode);
            return m;
        } else if (servers != null && servers.size() > 0) {

            owner.localState.put("LocalGetAccount", "success");
            // 开始链接到热点
            owner.localState.put("LocalGetIpStartTime", com.evtatix.wifisdk.common.DeviceIdentity.getTime());
            WifiConnector connector = new WifiConnector();
            statusCode = connector.connect(context, ssid, password, authType, cancelToken);
            // Only 1007 from the connector continues to account authentication; any other code,
            // such as 2053 on cancel or 2016 on timeout, is passed on unchanged.
            if (statusCode == 1007) {
                owner.localState.put("LocalGetIp", "success");
                owner.localState.put("LocalGetIpEndTime", com.evtatix.wifisdk.common.DeviceIdentity.getTime());

                // Triggers onProgressUpdate on the UI thread; the value 1 itself is never read.
                publishProgress(1);

                network = connector.getNetwork();
                // 启动真正的链接逻辑
                statusCode = owner.connectByApId(encryption, context, ssid, connectType, servers,
                        extraInfo, cancelToken, network);
                m.put("code", statusCode);
            } else {
                Log.i(BusinessWifiController.TAG, "code = " + statusCode);
                owner.localState.put("LocalGetIp", "fail");
                owner.localState.put("LocalGetIpEndTime", com.evtatix.wifisdk.common.DeviceIdentity.getTime());
                m.put("code", statusCode);
            }
        } else {
            // A null or empty account list skips the Wi-Fi join entirely and yields 2020.
            owner.localState.put("LocalGetAccount", "fail");
            statusCode = 2020;
            m.put("code", statusCode);
        }

        return m;
    }

    @Override
    public void cancel() {
        Log.e(BusinessWifiController.TAG,
                "AsyncTask 被取消=========================================================");
        cancelToken.cancel();
    }


    protected void updateProgress(Integer... progress) {
        sdkInstance.notifyConnectProgress(1003, "正在发起认证请求",
                callback);
        super.onProgressUpdate(progress);
    }

    protected void handleResult(Map m) {
        // Every path through connectInBackground puts an Integer under "code", so this unboxing
        // never meets a missing value.
        int statusCode = ((Integer) m.get("code")).intValue();

        if (statusCode == 1005) {
            Log.e(BusinessWifiController.TAG, "ssid = " + ssid);
            // reportNetworkConnectivity needs API 23 or later, and network is null unless a Wi-Fi
            // request was bound.
            if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                WifiConnector.reportConnectivity(context, network);
            }
            owner.onAuthSuccess(sdkInstance, context, ssid, connectType, password, authType, callback);
        } else if (statusCode == 1009) {
            // 处理等待用户获取短信验证码
            owner.handleWaitingSms(sdkInstance, context, ssid, connectType, callback);

        } else {
            // 认证失败，清除SDK启动逻辑
            WiFiinPreferences.setPreferenceString(context,
                    "link_SDK_status", "");
            owner.notifyResult(sdkInstance, context, ssid, statusCode, password, authType, callback);
        }
        super.onPostExecute(m);
    }

    @Override
    protected Map doInBackground(Integer... voids) {
        return connectInBackground(voids);
    }

    @Override
    protected void onPostExecute(Map result) {
        handleResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

}
