/*
 * Logs in through a portal reached by two redirects, choosing one of three paths from the page
 * found at the end. connect requests /portallogin with the original query and removes all
 * whitespace from the reply. It then reads the ref='...' target, stores a cookie taken from the
 * page's script, and fetches the target. That page is classified by marker into authState 1, 2 or
 * 3, and baseUrl is recorded. connectWithAuth uses authState: 2 calls the skip endpoint, 3 only
 * checks connectivity, and 1 saves a login URL to preferences and posts a request for the SMS
 * code. connectWithFlag appends the phone and encoded code to the saved URL, fetches it, and
 * judges the result by connectivity.
 */
package com.evtatix.wifisdk.connect.smscodeauth;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.PersistentCookieStore;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.secure.Base64;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.Request;

/**
 * 中国工商银行的认证方式
 */
public class IcbcAuth extends SmsCodeAuthenticatorBase {

    private static final String TAG = IcbcAuth.class.getSimpleName();

    private static final String LOGIN_URL_KEY = "icbc_login_url";

    /**
     * 保存 http请求器
     */
    HttpClient requester;
    private Network network;
    //    标识是否为一键登录（跳过短信）的类型，1代表短信类型
    private int authState = 0;
    private String portalPage = null;

    /**
     * 第二次跳转后的页面地址
     */
    private String baseUrl = null;

    public IcbcAuth(Context context) {
        this(context, null);
    }

    public IcbcAuth(Context context, Network network) {
        super(network);
        requester = new HttpClient(context, network);
        this.network = network;
    }

    /**
     * 设置 Cookie
     *
     * @param context 上下文
     * @param url     设置 Cookie
     * @param key     Cookie 的键
     * @param vauel   Cookie 的值
     * @param day     Cookie 的过期时间
     */
    private void setCookie(Context context, String url, String key, String vauel, int day) {
        // A day count of 0 means 60 days.
        if (day == 0) {
            day = 60;
        }
        Request request = new Request.Builder().url(url).build();
        // The 24L makes the arithmetic long. For 30 days the product is 2,592,000,000 ms, which is
        // more than the int maximum of 2,147,483,647.
        long time = System.currentTimeMillis() + day * 24L * 60 * 60 * 1000;
        // The cookie is scoped to the URL's host with path /.
        Cookie cookie = new Cookie.Builder()
                .name(key)
                .value(vauel)
                .path("/")
                .expiresAt(time)
                .domain(request.url().host()).build();
        AppLog.info(TAG, "host:" + request.url().host());
        PersistentCookieStore store = new PersistentCookieStore(context);
        store.addCookie(request.url(), cookie);
    }

    /**
     * 一键登陆的处理
     */
    private int onekeyLogin(Context context) {
        String url = UrlBuilder.resolveUrl("/cmp/AuthSkipController.do?method=authSkip&ajaxRequest=true", baseUrl);
        AppLog.info(TAG, "onkey login url:" + url);

        // Three flag cookies, each lasting 30 days, are stored for the skip endpoint's host before
        // it is requested.
        setCookie(context, url, "layerSafeType", "true", 30);
        setCookie(context, url, "layerPosterType", "true", 30);
        setCookie(context, url, "layerNettimeType", "true", 30);

        String onetimeRep = requester.getPage(url, 0);

        AppLog.info(TAG, "onkey Login Rep:" + onetimeRep);

        // The skip endpoint's reply is only logged; the result comes from the network state check.
        return CommonUtils.checkNetworkState(network);
    }

    private void saveCookies(Context context, String url, String htmlStr) {
        if (!TextUtils.isEmpty(url) && url.startsWith("http") && !TextUtils.isEmpty(htmlStr)) {
            // Reads the cookie string from inline script. For example,
            // cookie="cmp_glb_param=abc;path=/;expires="+x yields
            // cmp_glb_param=abc;path=/;expires=, and the next lines append a date 29 minutes
            // ahead.
            String cookieStr = CommonUtils.substringBetween(htmlStr, "cookie=\"", "\"+", false);
            AppLog.info(TAG, "cookieStr" + cookieStr);

            Date date = new Date(System.currentTimeMillis() + 29 * 60 * 1000);
            String s = date.toGMTString();
            cookieStr += s;
            String[] split = cookieStr.split(";");
            Map<String, String> map = new HashMap<>();
            if (split != null && split.length > 0) {
                for (String str : split) {
                    // A piece splits into a name and value at =. A piece such as a=b=c has three
                    // parts and is dropped, and a bare name is stored with an empty value.
                    String[] split1 = str.split("=");
                    if (split1.length == 2) {
                        map.put(split1[0], split1[1]);
                    } else if (split1.length == 1) {
                        map.put(split1[0], "");
                    }

                }
            }


            // Only cmp_glb_param is stored, using the path parsed alongside it and the same
            // 29-minute lifetime.
            if (map != null && map.containsKey("cmp_glb_param")) {
                Request request = new Request.Builder().url(url).build();
                Cookie cookie = new Cookie.Builder()
                        .name("cmp_glb_param")
                        .value(map.get("cmp_glb_param"))
                        .path(map.get("path"))
                        .expiresAt(System.currentTimeMillis() + 29 * 60 * 1000)
                        .domain(request.url().host()).build();
                AppLog.info(TAG, "host:" + request.url().host());
                PersistentCookieStore store = new PersistentCookieStore(context);
                store.addCookie(request.url(), cookie);
                AppLog.info(TAG, "处理后的 cookie:" + cookie);
            }
        }
    }


    @Override
    public int connect(Context context, String page, String url) {

        int ret;
        int idx = url.indexOf("?");
        String params = "";
        if (idx > 0) {
            params = url.substring(idx);
        }
        String nextUrl = UrlBuilder.resolveUrl("/portallogin" + params, url);
        AppLog.info(TAG, "first nextUrl:" + nextUrl);
        HttpClient httpClient = new HttpClient(context, network);
        // This local variable hides the portalPage field; the field is set only once the second
        // page is recognized.
        String portalPage = httpClient.getPage(nextUrl, 0);
        AppLog.info(TAG, "portalPage:" + portalPage);

        if (TextUtils.isEmpty(portalPage)) {
            ret = 2023;
        } else {
            // All whitespace is removed so that the ref=' and cookie=" searches match however the
            // page is spaced.
            portalPage = portalPage.replaceAll("\\s*", "");

            nextUrl = CommonUtils.substringBetween(portalPage, "ref='", "';", false);
            AppLog.info(TAG, "second nextUrl:" + nextUrl);

            if (TextUtils.isEmpty(nextUrl)) {
                ret = 2023;
                return ret;
            }

            // The target is resolved against the URL the first page came from, and the cookie is
            // stored before the page is fetched.
            String uu2 = UrlBuilder.resolveUrl(nextUrl, httpClient.lastUrl);
            saveCookies(context, uu2, portalPage);

            // 根据第二次跳转后的页面判断之前是否登录过
            String result = httpClient.getPage(uu2, 0);

            AppLog.info(TAG, "the response of the second jump(portalPage:):" + result);
            if (result != null) {
                // The markers are tested in order, so a page that matches more than one is classed
                // by the first match.
                if (result.contains("login.min.js")) {
                    authState = 1;
                    this.portalPage = result;
                    baseUrl = httpClient.lastUrl;

                    return 1;
                } else if (result.contains("login_unfirst.min.js")) {
                    authState = 2;
                    this.portalPage = result;
                    baseUrl = httpClient.lastUrl;


                    return 1;
                } else if (result.contains("{\"result\":\"success\"}") || result.contains("index.html?pageOrder=login.html")) {
                    authState = 3;
                    this.portalPage = result;
                    baseUrl = httpClient.lastUrl;


                    return 1;
                } else {
                    setUnknownPage(result);
                    ret = 2021;

                }
            } else {
                setUnknownPage(result);
                ret = 2021;

            }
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
            WiFiinPreferences.setPreferenceInt(context, "SMSAUTH_NEXTSTEP_APID", 40013);


            // page fills connect's unused page slot, and url is the URL connect starts
            // from.
            ret = connect(context, page, url);


            if (ret == 1) {
                AppLog.info(TAG, "isEverLogined" + authState);

                // State 2 skips the SMS step through onekeyLogin. State 3 treats the portal as
                // already passed and only checks the network.
                if (authState == 2) {
                    ret = onekeyLogin(context);
                    return ret;
                } else if (authState == 3) {
                    ret = CommonUtils.checkNetworkState(network);
                    return ret;
                } else {
//            进行第三次的获取验证码
                    String loginUrl = UrlBuilder.resolveUrl("/cmp/TelAuthController.do?method=auth", baseUrl);
                    // Saved so that connectWithFlag can append the phone and code to this URL.
                    WiFiinPreferences.setPreferenceString(context, LOGIN_URL_KEY, loginUrl);


                    String smscodeUrl = UrlBuilder.resolveUrl("/cmp/TelAuthController.do?method=sendVerCode", baseUrl);


                    // The code request is sent as a form with the phone as tel and a fixed
                    // tenantId of 1.
                    Map<String, String> params = new HashMap<>();
                    params.put("tel", phone);
                    params.put("tenantId", "1");
                    params.put("ajaxRequest", "true");

                    HttpClient httpClient = new HttpClient(context, network);
                    String last = httpClient.postForm(smscodeUrl, httpClient.toFormBody(params), 0);
                    AppLog.info(TAG, "the response of request Smscode:" + last);
                    // Any non-empty reply counts as the code having been sent.
                    if (!TextUtils.isEmpty(last)) {
                        ret = 1009;
                    } else {
//                判断是否被取消
                        if (authCancelToken != null && authCancelToken.isCancelled()) {
                            Log.e(TAG, "认证被取消2");
                            ret = 2053;
                            return ret;
                        }

                        ret = 2022;
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            AppLog.info(TAG, "icbc发生异常:" + e.getMessage());
            ret = 2022;
        }

        return ret;
    }

    @Override
    public int connectWithFlag(Context context, String phone, String smsCode, boolean isUnionLogin) {
        // The saved login URL replaces baseUrl and is then extended below.
        baseUrl = WiFiinPreferences.getPreferenceString(context, LOGIN_URL_KEY);
        int ret;
        if (TextUtils.isEmpty(baseUrl)) {
            ret = 2023;
        } else {
            try {
                // The code is Base64-encoded and then URL-encoded. If that throws, the raw code is
                // sent.
                smsCode = URLEncoder.encode(Base64.encode(smsCode), "utf-8");
            } catch (Exception e) {

            }
            // phone is appended without encoding.
            baseUrl += "&tel=" + phone + "&verCode=" + smsCode + "&tenantId=1&ajaxRequest=true";

            HttpClient httpClient = new HttpClient(context, network);
            String log1 = httpClient.getPage(baseUrl, 0);

            AppLog.info(TAG, "the response of login:" + log1);

            NetConnection nc = new NetConnection(network);
            // The login reply is only logged; the result is 1005 or 2024 from the connectivity
            // check alone.
            if (nc.checkNetworkConnection() > 0) {
                ret = 1005;

            } else {
                ret = 2024;
            }
        }

        return ret;
    }
}
