/*
 * Logs in through a portal whose page redirects with delayURL and carries a form named frmLogin.
 * connect follows the delayURL target and keeps its HTML and the client's lastUrl. connectWithAuth
 * reads the form and resolves a fixed action path against that URL. If the form already has a
 * name, it posts a quicklogin; otherwise it fills in the phone, saves the action URL and fields to
 * preferences, and posts getpwd to request a code. connectWithFlag reloads those preferences and
 * posts login with the phone and code. Both login paths finish in handleLoginResponse, so
 * connectivity, not the reply body, decides the result.
 */
package com.evtatix.wifisdk.connect.smscodeauth;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.operate.FormBean;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 海淀无线wifi 认证方式类
 */
public class HaidianWirelessAuth extends SmsCodeAuthenticatorBase {

    private static final String TAG = HaidianWirelessAuth.class.getSimpleName();
    private static final String COOKIE_KEY = "haidianwirelee_cookie";
    /**
     * Written by connectWithAuth and read by connectWithFlag.
     */
    private static final String PARAMS_KEY = "haidianwireless_login_params";
    private static final String PORTAL_URL_KEY = "haidianwireless_portal_url";

    /**
     * portal 页面
     */
    private String portalPage = null;

    /**
     * 跳转后页面的地址
     */
    private String loginUrl = null;

    /**
     * One client is created in the constructor and shared by every request this instance makes.
     */
    private HttpClient requester = null;

    private Network network;

    public HaidianWirelessAuth(Context context) {
        this(context, null);
    }

    public HaidianWirelessAuth(Context context, Network network) {
        super(network);
        requester = new HttpClient(context, network);
        this.network = network;
    }


    /**
     * If the reply is JSON with an info value that starts with http, that link is fetched once.
     * Whatever the reply holds, the result is 1005 or 2024 from the connectivity check that
     * follows.
     */
    private int handleLoginResponse(String response) {
        if (response != null) {
            Map<String, String> map = JsonUtils.jsonToMap(response);
            if (map != null && map.size() > 0) {
                if (map.containsKey("info")) {
                    String lu = map.get("info");
                    if (lu != null && lu.startsWith("http")) {
                        String last = requester.getPage(lu, 0);
                        AppLog.info(TAG, "the response of last request:" + last);
                    }
                }
            }
        }
        NetConnection nc = new NetConnection(network);
        return nc.checkNetworkConnection() > 0 ? 1005 : 2024;
    }

    @Override
    public int connect(Context context, String page, String url) {
        int ret;

        String jumpUrl = CommonUtils.substringBetween(page, "delayURL(\"", "\")", false);
        if (jumpUrl != null && jumpUrl.startsWith("http")) {
            String first = requester.getPage(jumpUrl, 0);
            AppLog.info(TAG, "response of request jumpUrl:" + first);

            if (first != null && first.contains("")) {
                portalPage = first;
                loginUrl = requester.lastUrl;
                ret = 1;
            } else {
                setUnknownPage(first);
                ret = 2021;
            }
        } else {
            // Returned when the page has no delayURL call, or its argument is not an http URL.
            ret = 2023;
        }

        return ret;

    }


    @Override
    public int connectWithAuth(Context context, String ssid, String phone, String page, String url, AuthCancelToken authCancelToken) {
        int ret;
        try {
            if (authCancelToken != null && authCancelToken.isCancelled()) {
                Log.e(TAG, "认证被取消1");
                ret = 2053;
                return ret;
            }

            AppLog.info(TAG, "Start auth:" + TAG);

            // Records this flow's step identifier before the portal is contacted.
            WiFiinPreferences.setPreferenceInt(context, "SMSAUTH_NEXTSTEP_APID", 40007);
            // page fills connect's page slot, so it is the text searched for delayURL.
            ret = connect(context, page, url);

            if (ret != 1) {
                return ret;
            }


            //                解析页面的表单获取所有数据
            FormBean fb = UrlBuilder.findForm(portalPage, "frmLogin");
            // A missing form returns 2023; a form with no parameters returns 2021.
            if (fb == null) {
                return 2023;
            }
            Map<String, String> action_params = fb.getParams();

            if (action_params == null) {
                return 2021;
            }

            // The action URL is built from a fixed path rather than from the form, and is resolved
            // against the page's final URL.
            String actionUrl = UrlBuilder.resolveUrl("/cmps/admin.php/api/loginaction", loginUrl);

            // Saved before the branch, so it is stored even when the quick-login path is taken.
            WiFiinPreferences.setPreferenceString(context, PORTAL_URL_KEY, actionUrl);

            //            表单已带用户名时，快速登录
            if (action_params.containsKey("name") && action_params.get("name").length() > 0) {
                action_params.put("submit_type", "quicklogin");

//                发起请求登录
                String last = requester.postForm(actionUrl, requester.toFormBody(action_params), 0);
                AppLog.info(TAG, "the respone of quick login:" + last);

                // This check runs after the post has already been sent, so it changes only the
                // returned code.
                if (authCancelToken != null && authCancelToken.isCancelled()) {
                    Log.e(TAG, "认证被取消2");
                    ret = 2053;
                    return ret;
                }


                ret = handleLoginResponse(last);
                return ret;

            } else {
                // 用户名为空，短信验证码登录方式

                action_params.put("name", phone);
                action_params.put("submit_type", "getpwd");

                // Saved with name set to the phone and submit_type set to getpwd. connectWithFlag
                // later replaces submit_type, name and password.
                WiFiinPreferences.setPreferenceString(context, PARAMS_KEY, JsonUtils.mapToJson(action_params));

//                判断是否被取消
                if (authCancelToken != null && authCancelToken.isCancelled()) {
                    Log.e(TAG, "认证被取消3");
                    ret = 2053;
                    return ret;
                }

                String last = requester.postForm(actionUrl, requester.toFormBody(action_params), 0);
                AppLog.info(TAG, "the respone of requested smsCode:" + last);
                // Any non-null reply counts as the code having been requested; the body is not
                // checked.
                if (last != null) {
                    ret = 1009;
                } else {
                    ret = 2022;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            ret = 2022;
        }
        return ret;

    }

    @Override
    public int connectWithFlag(Context context, String phone, String smsCode, boolean isUnionLogin) {

//        phone + smscode
        AppLog.info(TAG, TAG + "phone + smscode auth");
        // Only the code's length is logged, never the code itself.
        AppLog.info(TAG, "SmsCode length：" + (smsCode == null ? 0 : smsCode.length()));

        int ret;
        String u = WiFiinPreferences.getPreferenceString(context, PORTAL_URL_KEY);
        String paramStr = WiFiinPreferences.getPreferenceString(context, PARAMS_KEY);

        // Returned before any request when either saved value is missing, for example if
        // connectWithAuth never reached the SMS branch.
        if (TextUtils.isEmpty(u) || TextUtils.isEmpty(paramStr)) {
            ret = 2039;
            return ret;
        }
        Map<String, String> params = null;

        try {
            // Gson parses the saved JSON into a raw HashMap. A parse failure leaves params null,
            // which becomes 2021.
            params = new Gson().fromJson(paramStr, HashMap.class);
        } catch (Exception e) {
            AppLog.info(TAG, "transf login ");
        }
        if (params == null || params.size() <= 0) {
            ret = 2021;
        } else {
            params.put("submit_type", "login");
            params.put("name", phone);
            params.put("password", smsCode);
            String last = requester.postForm(u, requester.toFormBody(params), 0);
            AppLog.info(TAG, "auth result:" + last);

            ret = handleLoginResponse(last);
        }

        return ret;
    }
}
