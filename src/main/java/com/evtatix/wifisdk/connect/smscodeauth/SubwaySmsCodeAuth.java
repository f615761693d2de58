/*
 * Handles an SMS login on a subway-style portal in two network stages. connect checks the entry
 * page for the form with id formp and the two verify-code script names, and keeps the page, URL
 * and parsed form in fields. connectWithAuth runs connect, then saves the portal URL and the form
 * as JSON in preferences and posts phone and biz_id to /ajax/getPhoneVerifyCode. It then calls
 * connectWithFlag at once, passing that response body as the code. connectWithFlag reads only the
 * two preferences, so connectWithAuth must have saved them first. The URLs, parameters and
 * responses of each step are recorded in resultMap.
 */
package com.evtatix.wifisdk.connect.smscodeauth;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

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
 * 地铁类型的短信认证
 *
 */
public class SubwaySmsCodeAuth extends SmsCodeAuthenticatorBase {
    private final static String TAG = SubwaySmsCodeAuth.class.getSimpleName();

    private HttpClient httpClient;
    private Network network;
    /**
     * Preference key for the form JSON. connectWithAuth writes it and connectWithFlag reads it,
     * which lets the second step run on a different instance.
     */
    private final String formKey = "subway_form";
    /**
     * Preference key for the portal URL. It pairs with formKey, and both must be present for
     * connectWithFlag to go on.
     */
    private static String portalUrlKey = "subway_portalurl";
    /**
     * Set by connect only when the page is accepted. A rejected page leaves the earlier values in
     * place.
     */
    private String pendingPage = null;
    private String pendingUrl = null;
    /**
     * Overwritten on every connect call, even when connect then returns 2021.
     */
    private FormBean form = null;// 提交数据的表单

    public SubwaySmsCodeAuth(Context context) {
        this(context, null);
    }

    public SubwaySmsCodeAuth(Context context, Network network) {
        super(network);
        httpClient = new HttpClient(context, network);
        this.network = network;
    }

    @Override
    public int connect(Context context, String page, String url) {
        // The entry page and URL are recorded before the check, so they show up in resultMap even
        // for pages that are rejected.
        resultMap.put("first200url", url);
        resultMap.put("first200page", page);
        int ret;
        // Gives 1 only when the page has the form with id formp and mentions both
        // getPhoneVerifyCode and checkVerifyCode. The page and URL are then kept for
        // connectWithAuth. Any other page is kept as the unknown page and gives 2021.
        form = UrlBuilder.findForm(page, "formp");
        if (page.contains("getPhoneVerifyCode")
                && page.contains("checkVerifyCode") && form != null) {
            pendingPage = page;
            pendingUrl = url;
            ret = 1;
        } else {
            setUnknownPage(page);
            ret = 2021;
        }
        return ret;
    }

    @Override
    public int connectWithAuth(Context context, String ssid, String phone,
                               String page, String url, AuthCancelToken token) {
        try {
            // A cancelled token returns 2053 before any preference is written or any request is
            // made.
            if(token!=null && token.isCancelled()){
                Log.e(TAG, "认证被取消1");
                return 2053;
            }

            AppLog.debug(TAG, "Start auth:" + TAG);
            // The next-step id is stored before connect, so it is written even when the page is
            // rejected.
            WiFiinPreferences.setPreferenceInt(context,
                    "SMSAUTH_NEXTSTEP_APID", 40008);
            // connect returns either 1 or 2021. Any result other than 1 is passed back unchanged.
            int ret = connect(context, page, url);
            if (ret != 1) {
                return ret;
            }
            // These two values are what connectWithFlag reads later, so they must be saved before
            // the SMS request.
            WiFiinPreferences.setPreferenceString(context, portalUrlKey, pendingUrl);// 保存portalurl
            String formString = JsonUtils.toJson(form);
            WiFiinPreferences.setPreferenceString(context, formKey,formString );// 保存表单
            // 请求短信验证码
            String reqsmsurl = UrlBuilder.resolveUrl("/ajax/getPhoneVerifyCode",
                    pendingUrl);
            // Defaults to 430 unless the form has a biz_id field. For example, form params
            // {biz_id=12} send 12, while a null or empty map keeps 430.
            String bizid = "430"; // biz_id预添
            Map<String, String> params = form.getParams();
            if (params != null && params.size() > 0) {
                if (params.containsKey("biz_id")) {
                    bizid = params.get("biz_id");
                }
            }
            Map<String, String> reqsmsparams = new HashMap<String, String>();
            reqsmsparams.put("phone", phone);
            reqsmsparams.put("biz_id", bizid);


            resultMap.put("reqsmsurl", reqsmsurl);
            resultMap.put("reqsmsparam", reqsmsparams.toString());
            // The POST body carries only phone and biz_id. The form's other fields are not sent at
            // this step.
            String strRep = httpClient.postForm(reqsmsurl,
                    httpClient.toFormBody(reqsmsparams),
                    0);
            AppLog.debug(TAG,
                    "the response of request smscode:" + strRep);

            // The SMS request has already gone out by this check, so a cancel here only skips the
            // login step.
            if(token!=null && token.isCancelled()){
                Log.e(TAG, "认证被取消2");
                return 2053;
            }
            // A null or empty response ends the flow with 2022.
            if (TextUtils.isEmpty(strRep)) {
                return 2022;
            } else {
                resultMap.put("reqsmsrep", strRep);
                // The SMS request response is passed as the code. Only 1005, meaning the network
                // is reachable, is returned as is. Any other result, such as 2023 or 2024, becomes
                // 1009 and leaves code entry to the caller.
                ret = connectWithFlag(context, phone, strRep, false);
                resultMap.put("directauthrep", String.valueOf(ret));
                if (ret == 1005) {
                    return ret;
                } else {
                    // 直接auth验证得到错误，留待上层hint
                    return 1009;
                }
            }
        } catch (Exception e) {
            // An exception drops through to the final return, giving 2022.
            e.printStackTrace();
        }
        return 2022;
    }

    @Override
    public int connectWithFlag(Context context, String phone, String smsCode,
                               boolean isBackGroundService) {
        // Reads from preferences rather than fields, so it depends on the values saved by
        // connectWithAuth and not on this instance's state.
        String portalUrl = WiFiinPreferences.getPreferenceString(context,portalUrlKey);
        String formString = WiFiinPreferences.getPreferenceString(context,formKey);

        // 2023 when either saved value is missing.
        if (TextUtils.isEmpty(formString) || TextUtils.isEmpty(portalUrl)) {
            return 2023;
        } else {
            resultMap.put("localportalurl", portalUrl);
            resultMap.put("localparams", formString);
            // A JSON string that cannot be turned into a FormBean leads to a null bean and 2023.
            FormBean bean = JsonUtils.fromJson(formString,
                    new FormTypeToken(this).getType());
            if (bean == null)
                return 2023;
            Map<String, String> params = bean.getParams();
            // Only a null map leads to 2023 here. An empty map goes on to the login request.
            if (params == null || params.size() < 0) {
                return 2023;
            } else {
                // The phone is added to the form fields, which are used only by the second POST.
                params.put("phone", phone);
                String loginUrl = UrlBuilder.resolveUrl(bean.getAction(), portalUrl);
                int loginRet;
                Map<String, String> loginParams = new HashMap<String, String>();
                // The first login POST sends nothing but the code field.
                loginParams.put("code", smsCode);
                resultMap.put("loginurl", loginUrl);
                resultMap.put("loginarams", loginParams.toString());
                String loginRep = httpClient.postForm(loginUrl,
                        httpClient.toFormBody(loginParams),
                        0);
                resultMap.put("loginrep", loginRep);
                AppLog.debug(TAG,
                        "the response of login" + loginRep);
                // 直接发起认证
                if (loginRep != null && "1".equalsIgnoreCase(loginRep)) {
                    resultMap.put("lasturl", loginUrl);
                    resultMap.put("lastparam", params.toString());
                    loginRep = httpClient.postForm(loginUrl,
                            httpClient.toFormBody(params),
                            0);
                    AppLog.debug(TAG, loginRep);
                }

                // The result ignores both login responses: a positive connectivity check gives
                // 1005, anything else gives 2024.
                NetConnection netConn = new NetConnection(network);
                if (netConn.checkNetworkConnection() > 0) {
                    loginRet = 1005;
                } else {
                    loginRet = 2024;
                }
                return loginRet;
            }
        }
    }

}
