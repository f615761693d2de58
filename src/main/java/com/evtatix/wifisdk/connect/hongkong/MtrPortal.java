/*
 * Completes a captive portal that serves a form named OnlineSubscriptionForm by posting fixed
 * field values to that form's action. connectWithAccounts returns 1005 when the probe body is the
 * success JSON. Otherwise it resolves the form's action against the probe URL, posts the fixed
 * values, and lets a network check decide between 1005 and 2024. A missing form or a non-http
 * action sends the page to the browser and returns 2039, the same code as for an empty probe
 * response. The accounts list is not read.
 */
package com.evtatix.wifisdk.connect.hongkong;

import android.content.Context;
import android.net.Network;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.WifiConnectService;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.operate.FormBean;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtrPortal implements WifiConnectService {

    private String TAG = MtrPortal.class.getSimpleName();
    private Network network;

    /**
     * Passes a null Network to the HttpClient and NetConnection created per call.
     */
    public MtrPortal() {
        this(null);
    }

    public MtrPortal(Network network) {
        this.network = network;
    }

    @Override
    public int connectWithAccounts(Context context, String ssid,
                                   List<ClientAccount> list, AuthCancelToken cancelToken) {

        if (cancelToken != null && cancelToken.isCancelled()) {
            Log.e(TAG, "认证被取消1");
            return 2053;
        }

        // A new client is created on each call, so lastUrl below always belongs to this call's
        // probe request.
        HttpClient httpClient = new HttpClient(context, network);

        String html = httpClient.getPage(System.getProperty("wifisdk.probe", "http://ping.netcheck.example") + "/ping/check.html", 0);
        AppLog.info(TAG, "请求百度返回：" + html);
        if (html != null && html.length() > 0) {

            if (html.trim().equalsIgnoreCase("{\"result\":\"success\"}")) {
                return 1005;
            }

            FormBean form = UrlBuilder.findForm(html, "OnlineSubscriptionForm");
            String loginUrl = form == null ? null : UrlBuilder.resolveUrl(form.getAction(), httpClient.lastUrl);
            AppLog.info(TAG, "MTR 认证地址：" + loginUrl);
            if (form != null && loginUrl != null && loginUrl.toLowerCase().startsWith("http")) {

                if (cancelToken != null && cancelToken.isCancelled()) {
                    Log.e(TAG, "认证被取消2");
                    return 2053;
                } else {

                    // Fixed plan and agreement values. so_is8021x and so_fail are sent empty, and
                    // renewSess is sent as the literal text "null". The response is only logged.
                    Map<String, String> requestParams = new HashMap<>();
                    requestParams.put("so_step", "40");
                    requestParams.put("so_planid", "28");
                    requestParams.put("so_agree", "on");
                    requestParams.put("so_secure", "on");
                    requestParams.put("so_is8021x", "");
                    requestParams.put("so_fail", "");
                    requestParams.put("renewSess", "null");

                    String result_html = httpClient.postForm(loginUrl, httpClient.toFormBody(requestParams), 0);
                    AppLog.info(TAG, "登录结果：" + result_html);

                    NetConnection netConnection = new NetConnection(network);
                    int tag = netConnection.checkNetworkConnection();
                    //存在网络
                    if (tag > 0) {
                        return 1005;
                    } else {
                        return 2024;
                    }
                }

            } else {
                CommonUtils.openBrowser(context, html,ssid,"browser");
            }
        }
        // Reached for a null or empty probe response and after the page is handed to the browser.
        return 2039;
    }


    /**
     * Constant results: this class keeps no error, cancel or account state.
     */
    @Override
    public int getErrorCode() {
        return 0;
    }

    @Override
    public boolean isBusinessCanceled() {
        return false;
    }

    @Override
    public int logout(Context context) {
        return 0;
    }

    @Override
    public int getAccountId() {
        return 0;
    }

}
