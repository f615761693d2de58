/*
 * Runs a three-step SMS login for a portal reached through a script redirect. connect (through
 * handlePortalResponse) follows the href in the entry page, fetches the portal page and keeps it
 * in portalPage. connectWithAuth runs that handling twice, with a fresh fetch each time. It then
 * takes auth_session and the register form from the kept page, saves both in preferences and posts
 * the form to the SMS endpoint. connectWithFlag reads those preferences, posts phone, code and
 * form to the password-auth endpoint, follows a returned URL and then polls connectivity with
 * waitForNetwork. Both network steps use fixed endpoint URLs and add the saved session as a query
 * parameter.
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

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 优衣库短信认证用户类型分流
 *
 */
public class UniqloSmsCodeAuth extends SmsCodeAuthenticatorBase {

    private final static String TAG = UniqloSmsCodeAuth.class.getSimpleName();

    long timestamp;
    private String portalPage = null;
    private boolean loggedIn = false;
    /**
     * Holds httpClient.lastUrl, meaning the URL reached after the portal fetch, not a cookie
     * value.
     */
    private String sessionCookie = null;
    /**
     * Set to true only when an authNewServlet redirect returns a non-empty page. It is never
     * reset, so it stays true for later calls on the same instance.
     */
    private boolean hasSavedSession = false;
    /**
     * sessionKey and paramsKey are written by connectWithAuth and read by connectWithFlag, in the
     * same preferences.
     */
    private final String sessionKey = "uniqlo_session";
    private final String cookieKey = "uniqlo_cookie";
    private String paramsKey = "uniqlo_params";
    private HttpClient httpClient;
    private Network network;

    public UniqloSmsCodeAuth(Context context) {
        this(context, null);
    }

    public UniqloSmsCodeAuth(Context context, Network network) {
        super(network);
        httpClient = new HttpClient(context, network);
        this.network = network;
    }

    /**
     * Follows the script redirect href='...' and returns 1 when the page behind it is accepted,
     * keeping that page and the client's current URL. Otherwise it keeps the last page as the
     * unknown page and returns 2021. A redirect that cannot be made absolute also leaves 2021.
     */
    private int handlePortalResponse(Context context, String page,
                                     String url) {
        int ret = 2021;
        // 匹配portalpage中的href=' xxx ',，xxx为需要重定向的portal地址
        String reUrl = CommonUtils.substringBetween(page, "href='",
                "'</script>", false);
        if(TextUtils.isEmpty(reUrl)){
            //如果不包含重定向的地址，则重定向失败
            setUnknownPage(page);
            ret = 2021;
        }else {
            //存在需要重定向的地址，则再请求得到portalpage
            reUrl = UrlBuilder.resolveUrl(reUrl, url);// 转成绝对入口
            // If the redirect cannot be resolved, ret stays 2021 and the unknown page is not
            // updated.
            if (!TextUtils.isEmpty(reUrl)) {
                String portalpage = httpClient.getPage(reUrl,
                        0);
                AppLog.debug(TAG, "response portal web page:" + portalpage);
                // A redirect to authNewServlet that returns any non-empty page is taken as an
                // already logged-in device, without checking the markers.
                if (reUrl.contains("authNewServlet")) {
                    if (!TextUtils.isEmpty(portalpage)) {
                        AppLog.debug(TAG, "this device logined ever");
                        this.portalPage = portalpage;
                        this.sessionCookie = httpClient.lastUrl;
                        hasSavedSession = true;
                        ret = 1;
                    } else {
                        // 判断portalpage是否为uniqlo wifi的认证入口
                        if (portalpage != null
                                && portalpage.contains("authNewServlet?auth_session")
                                && portalpage
                                .contains("authNewServlet?passwordAuth")) {
                            AppLog.debug(TAG, "符合uniqlo短信认证的portal");
                            this.portalPage = portalpage;
                            this.sessionCookie = httpClient.lastUrl;
                            ret = 1;
                        } else {
                            setUnknownPage(portalpage);
                            ret = 2021;
                        }
                    }
                } else {
                    // Any other redirect target must return a page that contains both
                    // authNewServlet links to be accepted.
                    if (portalpage != null
                            && portalpage.contains("authNewServlet?auth_session")
                            && portalpage
                            .contains("authNewServlet?passwordAuth")) {
                        AppLog.debug(TAG, "符合uniqlo短信认证的portal");
                        ret = 1;
                        this.portalPage = portalpage;
                        this.sessionCookie = httpClient.lastUrl;
                    } else {
                        //重定向的地址再次返回失败，则返回2021
                        setUnknownPage(portalpage);
                        ret = 2021;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 从portalpage中取出auth_session的值，取不到时返回空串
     */
    private String extractAuthSession(String page) {
        // Takes the first word-character value in single quotes ending with a semicolon. For
        // example, "auth_session = 'ab12';" gives "ab12", and a value with a hyphen does not
        // match.
        Matcher matcher = Pattern.compile("auth_session\\s*=\\s*'([\\w]+)'\\s*;").matcher(page);
        String session;
        if (matcher.find()) {
            AppLog.debug(TAG, "auth_session:" + matcher.group(1));
            session = matcher.group(1);
        } else {
            session = "";
        }
        return session;
    }

    /**
     * 进行第一步认证
     */
    @Override
    public int connect(Context context, String page, String url) {
        return handlePortalResponse(context, page, url);
    }

    /**
     * 进行第二步认证
     */
    @Override
    public int connectWithAuth(Context context, String ssid, String phone,
                               String page, String url,AuthCancelToken token) {
        try {
            // Shared by both cancellation checks, so each of them returns 2053.
            int result=2053;
            if(token!=null && token.isCancelled()){
                Log.e(TAG, "认证被取消1");
                return result;
            }
            AppLog.debug(TAG, "input phone:" + phone);
            // The next-step id is written before any page handling, so it is stored even when the
            // later steps fail.
            WiFiinPreferences.setPreferenceInt(context,
                    "SMSAUTH_NEXTSTEP_APID", 40005);
            // -------- handle portal page
            int ret = connect(context, page, url);
            if (ret != 1) {
                return ret;
            }
            // 分析portal response
            if (handlePortalResponse(context, page,
                    url) == 1) {
                // With a saved session, the method waits up to about 6 seconds. Once online it
                // returns 1005 without asking for an SMS; otherwise it goes on to request one.
                if (hasSavedSession) {
                    int ret1 = waitForNetwork();//等待网络接入
                    if (ret1 == 1005) {
                        return ret1;
                    }
                }
                // Uses the page kept by handlePortalResponse, not the page argument.
                String ai = extractAuthSession(portalPage);
                FormBean formBean = UrlBuilder.findForm(portalPage, "register");
                // Both the session value and the register form are required, otherwise the result
                // is 2021.
                if (TextUtils.isEmpty(ai) || formBean == null) {
                    return 2021;
                }
                Map<String, String> params = formBean.getParams();
                if (params == null) {
                    return 2021;
                }
                // The phone is added before the params are saved, so connectWithFlag receives it
                // as well.
                params.put("phoneNumber", phone);
                WiFiinPreferences.setPreferenceString(context,
                        sessionKey, ai);
                WiFiinPreferences.setPreferenceString(context,
                        paramsKey, JsonUtils.mapToJson(params));
                if(token!=null && token.isCancelled()){
                    Log.e(TAG, "认证被取消2");
                    return result;
                }
                // 请求短信
                String smsUrl = "http://203.0.113.88:80/auth/servlet/authNewServlet?auth_session="
                        + ai + "&authstep=10";
                String smsRep = httpClient.postForm(smsUrl,
                        httpClient.toFormBody(params),
                        0);
                AppLog.debug(TAG, "request smscode response:" + smsRep);
                // Only this exact reply, trimmed and ignoring case, gives 1009. Any other reply
                // falls through to 2022.
                if (smsRep != null && smsRep.trim().equalsIgnoreCase("message send successful")) {
                    return 1009;
                }
            }
        } catch (Exception e) {
            // Exceptions, along with a failed second portal check, end in 2022.
            e.printStackTrace();
        }
        return 2022;
    }

    /**
     *  进行第三步认证
     */
    @Override
    public int connectWithFlag(Context context, String phone, String smsCode,
                               boolean isbBackgroundTask) {
        // 2021 is the result when the saved session or params are missing or cannot be used.
        int ret=2021;
        // 进行认证
        AppLog.debug(TAG, " phone + smscode auth");
        String ai = WiFiinPreferences.getPreferenceString(context, sessionKey);
        String paramJson = WiFiinPreferences.getPreferenceString(context,
                paramsKey);
        if (TextUtils.isEmpty(ai) || TextUtils.isEmpty(paramJson)) {
            return ret;
        }
        Map<String, String> params = null;
        // A parse failure is swallowed and leaves params null, which gives 2021 below.
        try {
            params = JsonUtils.jsonToMap(paramJson);
        } catch (Exception e) {
        }
        if (params == null || params.size() <= 0) {
            return ret;
        }
        // The SMS code is sent in the password field, and the ajax-invoke flag is switched off.
        params.put("phoneNumber", phone);
        params.put("password", smsCode);
        params.put("htmlDIY_ajaxInvoke", "off");
        String loginUrl = "http://203.0.113.88:80/auth/servlet/authNewServlet?passwordAuth=yes&fullsrcreenHandl=yes&authstep=2&auth_session="
                + ai;
        String loginResponse = httpClient.postForm(loginUrl,
                httpClient.toFormBody(params),
                0);
        AppLog.debug(TAG, "response of auth uniqloA:" + loginResponse);
        // A reply that starts with "http" is treated as a URL and fetched. Either response is only
        // logged.
        if (loginResponse != null && loginResponse.trim().startsWith("http")) {
            loginResponse = httpClient.getPage(loginResponse,
                    0);
            AppLog.debug(TAG, "response of auth uniqloB:" + loginResponse);
        }

        // The result depends only on connectivity: 1005 or 2022.
        ret = waitForNetwork();
        return ret;
    }

    /**
     * Polls for connectivity in up to three rounds. Each round waits 2000 ms on this object's
     * monitor and then checks. The first positive check returns 1005; otherwise 2022 comes back
     * after about 6 seconds. An interrupt is only logged, and the check still runs.
     */
    private int waitForNetwork() {
        int ret;
        int repeat = 3;
        NetConnection netConn = new NetConnection(network);
        // repeat-- > 0 compares 3, then 2, then 1 before decrementing, which gives exactly three
        // rounds.
        while (repeat-- > 0) {
            synchronized (this) {
                try {
                    this.wait(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (netConn.checkNetworkConnection() > 0) {
                ret = 1005;
                return ret;
            }
        }
        ret = 2022;
        return ret;
    }
}
