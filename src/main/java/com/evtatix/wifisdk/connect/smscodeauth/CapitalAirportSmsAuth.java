/*
 * Runs a captive-portal phone-and-SMS login against one fixed host and a set of fixed JSONP paths.
 * connect resolves /index against the given url and accepts the reply only when it loads both
 * login scripts. connectWithAuth calls connect first and stops unless it gets 1. It then asks the
 * detect endpoint whether an automatic login applies: if so it logs in at once through
 * connectWithFlag with the returned vcode, and otherwise it requests an SMS code for the phone and
 * returns 1009. connectWithFlag submits a code to the activeip endpoint and takes its result from
 * a network check rather than from the reply.
 */
package com.evtatix.wifisdk.connect.smscodeauth;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 首都机场短信认证业务逻辑:1,请求短信 2,短信登录
 */
public class CapitalAirportSmsAuth extends SmsCodeAuthenticatorBase {

    private static final String TAG = CapitalAirportSmsAuth.class.getSimpleName();
    private HttpClient httpClient;
    private String portalPage = null;
    private String portalUrl = null;
    private Network network;
    /**
     * Every later request is built by plain concatenation on this base, never on the url handed to
     * connect, so only the /index fetch depends on the caller's address.
     */
    private String baseUrl = "http://jwf.cc:8080";
    /**
     * Paths appended to baseUrl: registPath asks for the SMS code, activeIpPath submits a code and
     * detectPath reports whether an automatic login is allowed.
     */
    private String registPath = "/regist/free.jsonp";
    private String activeIpPath = "/portal/activeip.jsonp";
    private String detectPath = "/portal/detect.jsonp";

    public CapitalAirportSmsAuth(Context appContext) {
        this(appContext, null);
    }

    public CapitalAirportSmsAuth(Context appContext, Network network) {
        super(network);
        // One client serves every request of an instance, and its lastUrl is read after a fetch to
        // learn the address the reply came from.
        httpClient = new HttpClient(appContext, network);
        this.network = network;
    }

    @Override
    public int connect(Context context, String page, String url) {
        // Stays 2023 unless the portal page is recognised; both empty-reply exits below return it
        // as well.
        int authStatus = 2023;
        //1，发送第一次请求   获取web页面中的url地址   form id="redirect" content="3;url=http://jwf.cc:8080/index">
        String portalUrl = "/index";
        // Only url decides where /index is fetched from; the page argument is never parsed here
        // and is kept only through setUnknownPage when this first fetch comes back empty.
        portalUrl = UrlBuilder.resolveUrl(portalUrl, url);
        AppLog.info(TAG, "/index 的地址是：" + portalUrl);
        String responsePortalPage = httpClient.getPage(portalUrl, 0);
        //不为空 说明是本地页面，继续走。
        if (TextUtils.isEmpty(responsePortalPage)) {
            setUnknownPage(page);
            return authStatus;
        }
        String loginUrl = "m/login";
        loginUrl = UrlBuilder.resolveUrl(loginUrl, httpClient.lastUrl);

        // The same /index address is requested a second time, and only this second reply is tested
        // and stored.
        String portalPage = httpClient.getPage(portalUrl, 0);
        AppLog.info(TAG, "get portal:" + portalPage);
        if (TextUtils.isEmpty(portalPage)) {
            return authStatus;
        }
        // A recognised page sets the fields and 1; any other page is passed to setUnknownPage and
        // 2023 is returned.
        if (isPortalPage(portalPage)) {
            this.portalPage = portalPage;
            this.portalUrl = httpClient.lastUrl;
            authStatus = 1;
        } else {
            setUnknownPage(portalPage);
        }
        return authStatus;
    }

    //判断获取到的页面中是否包含 login_init.js 和 login_i18n.js
    private boolean isPortalPage(String pageContent) {
        // Both markers must appear; connect only calls this after checking that the text is
        // non-empty, so a null argument never reaches it from there.
        return pageContent.contains("login_init.js") && pageContent.contains("login_i18n.js");
    }

    /**
     * 判断是否手机+短信认证的页面。
     *      var loginData = {
     ifopen:false,
     loginType:'mobile',  登录类型
     auto:true,           // 判断是否自动登录
     remember:true,
     vtype:'0',           //0,只显示帐号类型；1，显示验证码-》即输入密码的地址
     vcode:'',            //验证码值
     vuid:'',
     expiretime:'10',
     source:'local',
     idcard:false,
     agree:false,
     code:'',
     country:'',
     mac:undefined
     };
     *首都机场们直接请求短信，正常的走需要现获取一堆信息，自动登录，手机请求短信地址，填写验证码后，检测是否登录。

     判断auto:true && source:local && vtype: '0' ，那么就采用返回自动登陆参数，使用登陆参数登陆，查询是否认证。

     */
    @Override
    public int connectWithAuth(Context appContext, String ssid, String phone, String page, String url, AuthCancelToken token) {
        // 2022 is the result for an empty SMS reply and for any exception caught at the end.
        int authState = 2022;
        try {
            AppLog.info(TAG, "input phone:" + phone);
            // A cancelled token gives 2053 before anything is written or fetched; the same check
            // is repeated after the detect call and before the SMS request.
            if (token != null && token.isCancelled()) {
                Log.e(this.logTag, "认证被取消1");
                authState = 2053;
                return authState;
            }
            // The value 40003 is written before connect runs, so it is stored even when connect
            // then fails.
            WiFiinPreferences.setPreferenceInt(appContext, "SMSAUTH_NEXTSTEP_APID", 40003);
            // Any result other than 1 from connect is returned unchanged.
            authState = connect(appContext, page, url);
            if (authState != 1) {
                return authState;
            }
            UrlBuilder.resolveUrl(detectPath, baseUrl);
            // The detect address is baseUrl, detectPath, a fixed callback name and the current
            // time in milliseconds under _=, so each request address differs.
            StringBuilder checkLoginUrlBuilder = new StringBuilder();
            checkLoginUrlBuilder.append(baseUrl);
            checkLoginUrlBuilder.append(detectPath);
            checkLoginUrlBuilder.append("?callback=callback&_=");
            checkLoginUrlBuilder.append(System.currentTimeMillis());
            String checkLoginUrl = checkLoginUrlBuilder.toString();

            AppLog.info(TAG, "checkLoginUrl:" + checkLoginUrl);
            String checkLoginRep = httpClient.getPage(checkLoginUrl, 0);
            AppLog.info(TAG, "check Login response:" + checkLoginRep);
            if (token != null && token.isCancelled()) {
                Log.e(this.logTag, "认证被取消2");
                authState = 2053;
                return authState;
            }
            //这里是判断返回的结果中是否有：
            // 例如回调结果：callback({"request":"/detect","notes":[],"errcode":9000,"errmsg":"logined";"timestamp":1464320338964,"{\"vtype\":0,\"auto\":true,\"vcode\":\"smcaslogin\",\"source\":\"local\",\"aid\":36681,\"vuid\":5}" })
            if (!TextUtils.isEmpty(checkLoginRep)) {
                // Takes the part of the callback text bounded by {\" and \"} and hands it to
                // WiwideSmsAuth.parseJsonMap; an empty cut or an empty map falls through to the
                // SMS request.
                String params = CommonUtils.substringBetween(checkLoginRep, "{\"", "\"}", true);
                AppLog.info(TAG, "get json" + params);
                if(!TextUtils.isEmpty(params)) {
                    Map strss = WiwideSmsAuth.parseJsonMap(params);
                    if (strss != null && strss.size() > 0) {
                        AppLog.info(TAG, "get map" + strss.toString());
                        String vtype = null;
                        if (strss.containsKey("vtype")) {
                            // Each value is cast to String, so a non-String value in the map
                            // throws ClassCastException, which the outer catch turns into 2022.
                            vtype = (String) strss.get("vtype");
                        }
                        String auto = null;
                        if (strss.containsKey("auto")) {
                            auto = (String) strss.get("auto");
                        }
                        String source = null;
                        if (strss.containsKey("source")) {
                            source = (String) strss.get("source");
                        }
                        String vcode = null;
                        if (strss.containsKey("vcode")) {
                            vcode = (String) strss.get("vcode");
                        }
                        // All three must match case-insensitively, as vtype 0, auto true and
                        // source local; a missing key leaves its value null and skips the
                        // automatic login.
                        if (vtype != null && vtype.equalsIgnoreCase("0")
                                && auto != null && auto.equalsIgnoreCase("true")
                                && source != null && source.equalsIgnoreCase("local")) {
                            //可以自动登录，使用vcode去登录，不需要发送短信。
                            AppLog.info(TAG, "ever login  and starg auto Login");
                            // The phone is passed on, but connectWithFlag here uses only
                            // the code.
                            authState = connectWithFlag(appContext, phone, vcode, true);
                            return authState;
                        }
                    }
                }
            }
            if (token != null && token.isCancelled()) {
                Log.e(this.logTag, "认证被取消3");
                authState = 2053;
                return authState;
            }
            AppLog.info(TAG, "not auto and request smscode");
            StringBuilder regestUrlBuilder = new StringBuilder();
            regestUrlBuilder.append(baseUrl);
            regestUrlBuilder.append(registPath);
            regestUrlBuilder.append("?callback=callback&mobile=");
            // The phone is URL-encoded as UTF-8; a null phone becomes the text null through
            // String.valueOf in encodeParam.
            regestUrlBuilder.append(encodeParam(phone));
            regestUrlBuilder.append("&agree=on&_=");
            regestUrlBuilder.append(System.currentTimeMillis());
            String regestUrl = regestUrlBuilder.toString();
            String smsAuthReq = httpClient.getPage(regestUrl, 0);
            AppLog.info(TAG, "request smscode response:" + smsAuthReq);
            // Any non-empty reply counts as sent; its content is not inspected.
            if (TextUtils.isEmpty(smsAuthReq)) {
                authState = 2022;
                return authState;
            }
            // Reached only after a non-empty SMS reply, so 1009 is the one result of this path.
            authState = 1009;
        } catch (Exception e) {
            e.printStackTrace();
            authState = 2022;
        }
        return authState;
    }

    @Override
    public int connectWithFlag(Context appContext, String phone, String smsCode, boolean nextStep) {
        AppLog.info(TAG, "capital airport phone + smscode auth");
        // Only smsCode goes into the request; phone and nextStep do not affect it. The result
        // stays 2022 unless the network check below is positive.
        int authStatus = 2022;
        StringBuilder checkLoginUrlBuilder = new StringBuilder();
        checkLoginUrlBuilder.append(baseUrl);
        checkLoginUrlBuilder.append(activeIpPath);
        checkLoginUrlBuilder.append("?callback=callback&authCode=");
        checkLoginUrlBuilder.append(encodeParam(smsCode));
        checkLoginUrlBuilder.append("&authType=0&_=");
        checkLoginUrlBuilder.append(System.currentTimeMillis());
        String smsAuthReq = checkLoginUrlBuilder.toString();
        // The reply is only logged; success is decided by NetConnection below, whatever the portal
        // answered.
        String smsAuthRes = httpClient.fetchUrl(smsAuthReq, null, true, 0);
        AppLog.info(TAG, "response smsAuth res:" + smsAuthRes);
        NetConnection netconnLocal = new NetConnection(this.network);
        int netStatus = netconnLocal.checkNetworkConnection();
        // Any value above zero counts as connected and gives 1005.
        if (netStatus > 0) {
            AppLog.info(TAG, "Login sucess!!");
            authStatus = 1005;
        }
        return authStatus;
    }

    private static String encodeParam(String value) {
        // String.valueOf turns null into the text null, so a null value is sent as that word
        // rather than left out; UTF-8 is a charset every Java runtime must support, so the catch
        // branch does not run in practice.
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
