/*
 * Performs a portal phone-and-SMS login that depends on a sid taken from the portal address.
 * connect normalises the given address, fetches it and accepts the page only if it references
 * authenticator.js. connectWithAuth reads sid from the recorded address, saves it, and calls a
 * pageview JSONP endpoint, saving its data map as JSON in preferences. If the map names this phone
 * as USER or has a non-empty token, it logs in directly and returns 1005 or 2024 from a network
 * check; otherwise it requests an SMS code and returns 1009 on a SUCCESS reply. connectWithFlag
 * rebuilds a check-login request from the saved sid and map, adds the code and phone, and judges
 * success by a network check.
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
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 短信认证：sid 从认证页面的地址中获取，保存在本地，提交验证码的时候使用。
 */
public class McdSmsAuth extends SmsCodeAuthenticatorBase {

    private static final String TAG = McdSmsAuth.class.getSimpleName();
    private HttpClient httpClient;
    private String sessionId;
    private String portalBaseUrl = "http://183.3.223.4/portal-portlet";//portal和login都是这个基础的url
    /**
     * Preference keys: sidKey holds the sid and paramsKey the pageview map as JSON.
     * connectWithAuth writes both and connectWithFlag reads both, so connectWithFlag depends on an
     * earlier connectWithAuth that got past the pageview step.
     */
    private String paramsKey = "mcd_params";
    private String sidKey = "mcd_sid_key";
    private String portalPage = null;
    private String portalUrl = null;
    /**
     * Filled by connectWithAuth from the pageview reply and replaced in connectWithFlag by the
     * copy read from preferences.
     */
    Map<String, String> pageData;
    /**
     * Taken just before the SMS request and used as that request's _= value.
     */
    long lastRequestTime;
    /**
     * Records whether the direct-login reply contained the SUCCESS message; the returned state
     * comes from the network check instead.
     */
    private boolean loginSuccess;
    private Network network;

    public McdSmsAuth(Context appContext) {
        this(appContext, null);
    }

    public McdSmsAuth(Context appContext, Network network) {
        super(network);
        httpClient = new HttpClient(appContext, network);
        this.network = network;
    }

    /**
     * 1，发送请求，根据跳转的地址获取请求的网页内容
     */

    @Override
    public int connect(Context context, String page, String lastUrl) {
        // The address comes from lastUrl, not page. It is normalised and then fetched, so
        // lastUrl must not be null. Returns 1 only when the page references authenticator.js, and
        // keeps the page and the client's recorded address for the sid lookup.
        int authStatus;

        String url = lastUrl;
        String response200Form = normalizeUrl(url);
        AppLog.info(TAG, "processing in 200 web page:" + response200Form);
        String portalWebPage = httpClient.getPage(response200Form, 0);

        AppLog.info(TAG, "response portal web page:" + portalWebPage);
        if (portalWebPage != null && portalWebPage.contains("authenticator.js")) {
            this.portalPage = portalWebPage;
            // The client's lastUrl is kept because connectWithAuth parses the sid from its query.
            this.portalUrl = httpClient.lastUrl;
            authStatus = 1;
        } else {
            authStatus = 2021;
            setUnknownPage(portalWebPage);
        }
        return authStatus;
    }

    /**
     * 第一次发送获取到的网页获取出 sessionid，再用sessionid去请求。
     * 下一步操作短信是否自动登录的请求 ，
     * 如果已经登录，直接使用参数登录。没有登录的话解析出 短信请求的地址跟参数，进而去请求短信验证码
     */

    @Override
    public int connectWithAuth(Context appContext, String ssid, String phone, String page, String url, AuthCancelToken token) {
        int authState = 2022;
        try {
            if (token != null && token.isCancelled()) {
                Log.e(TAG, "认证被取消1");
                authState = 2053;
                return authState;
            }
            AppLog.info(TAG, "input phone:" + phone);
            // Writes 40004 under the same key that CapitalAirportSmsAuth sets to 40003, before
            // connect runs.
            WiFiinPreferences.setPreferenceInt(appContext, "SMSAUTH_NEXTSTEP_APID", 40004);

            authState = connect(appContext, page, url);
            if (authState != 1) {
                return authState;
            }

            Map<String, String> res = UrlBuilder.parseParams(this.portalUrl);

            // A missing sid ends with 2021, the same value as an unrecognised page, and nothing is
            // saved.
            if (res == null || res.size() <= 0 || !res.containsKey("sid")) {
                authState = 2021;
                return authState;
            }
            sessionId = res.get("sid");

            AppLog.info(TAG, "get sid value from responsePortalUrl(sid):" + sessionId);
            WiFiinPreferences.setPreferenceString(appContext, sidKey, sessionId);
            String pageViewUrl = "/portal-portlet/mcd/pageview?company=MCD&callback=pageViewCallback";
            pageViewUrl = UrlBuilder.resolveUrl(pageViewUrl, portalBaseUrl);

            // The sid and a millisecond timestamp are appended after the fixed callback query.
            StringBuilder pageViewUrlBuilder = new StringBuilder();
            pageViewUrlBuilder.append(pageViewUrl);
            pageViewUrlBuilder.append("&sid=");
            pageViewUrlBuilder.append(sessionId);
            pageViewUrlBuilder.append("&_=");
            pageViewUrlBuilder.append(System.currentTimeMillis());

            pageViewUrl = pageViewUrlBuilder.toString();
            String pageViewRep = httpClient.getPage(pageViewUrl, 0);

            AppLog.info(TAG, "pageView interface response:" + pageViewRep);
            if (token != null && token.isCancelled()) {
                Log.e(TAG, "认证被取消2");
                authState = 2053;
                return authState;
            }
            if (TextUtils.isEmpty(pageViewRep)) {
                authState = 2023;
                return authState;
            }

            // Takes the object between {\" and \"} in the callback text; an empty reply, an empty
            // cut or an empty map each return 2023.
            String rr = CommonUtils.substringBetween(pageViewRep, "{\"", "\"}", true);
            if (TextUtils.isEmpty(rr)) {
                authState = 2023;
                return authState;
            }

            pageData = WiwideSmsAuth.parseJsonMap(rr);
            if (pageData == null || pageData.size() <= 0) {
                AppLog.info(TAG, "‘data’ value  is null");
                authState = 2023;
                return authState;
            }
            AppLog.info(TAG, "pageView 返回的map" + pageData.toString());
            String portalDataStr = JsonUtils.mapToJson(pageData);
            // The map is saved before userphone is added, so the stored JSON holds only what the
            // pageview returned.
            WiFiinPreferences.setPreferenceString(appContext, paramsKey, portalDataStr);

            pageData.put("userphone", phone);

            AppLog.info(TAG, "‘data’ value:" + pageData.toString());

            String quickLoginUrl;
            // A USER value equal to the phone, ignoring case, or any non-empty token selects the
            // direct login; a USER key mapped to null would throw here and end in 2022 through the
            // catch.
            if ((pageData.containsKey("USER") && pageData.get("USER").equalsIgnoreCase(phone))
                    || (pageData.containsKey("token") && !TextUtils.isEmpty(pageData.get("token")))) {
                //直接带参数登录，证明已经登陆过。
                quickLoginUrl = portalBaseUrl + "/mcd/login?callback=loginCallback&sid=" + sessionId;

                // Every entry, including the userphone added above, goes into the query with key
                // and value UTF-8 encoded, in the map's iteration order.
                for (String key : pageData.keySet()) {
                    quickLoginUrl += "&" + encodeParam(key) + "=" + encodeParam(pageData.get(key));
                }
                StringBuilder quickLoginUrlBuilder = new StringBuilder(quickLoginUrl);
                quickLoginUrlBuilder.append("&_=");
                quickLoginUrlBuilder.append(System.currentTimeMillis());
                quickLoginUrl = quickLoginUrlBuilder.toString();

                AppLog.info(TAG, "quickLoginUrl:" + quickLoginUrl);
                String resQuickLogin = httpClient.getPage(quickLoginUrl, 0);
                AppLog.info(TAG, "resQuickLogin  response:" + resQuickLogin);
                if (resQuickLogin != null && resQuickLogin.contains("\"msg\":\"SUCCESS\"")) {
                    loginSuccess = true;
                } else {
                    loginSuccess = false;
                }
                NetConnection netconnLocal = new NetConnection(this.network);
                int networkStatus = netconnLocal.checkNetworkConnection();
                // Above zero gives 1005 and anything else 2024, whatever the login reply said.
                if (networkStatus > 0) {
                    authState = 1005;
                } else {
                    authState = 2024;
                }
                return authState;
            } else {
                //发送获取手机验证码的url，将 login data加入到请求中 携带其他参数。
                String sendSmsUrl = "http://wifi.ideal.sh.cn:8080/wifi/noticereleaseRZX?callback=abc&sid=" + sessionId;
                for (String key : pageData.keySet()) {
                    sendSmsUrl += "&" + encodeParam(key) + "=" + encodeParam(pageData.get(key));
                }
                lastRequestTime = System.currentTimeMillis();
                sendSmsUrl += "&_=" + lastRequestTime;
                page = httpClient.getPage(sendSmsUrl, 0);
                AppLog.info(TAG, "response smscode  res:" + page);
                // Only a reply containing "msg":"SUCCESS" counts; a null or other reply gives
                // 2022.
                if (page == null || !page.contains("\"msg\":\"SUCCESS\"")) {
                    authState = 2022;
                    return authState;
                }
                authState = 1009;
            }
        } catch (Exception e) {
            e.printStackTrace();
            authState = 2022;
        }
        return authState;
    }

    @Override
    public int connectWithFlag(Context appContext, String phone, String smsCode, boolean nextStep) {
        AppLog.info(TAG, "mcd phone + smscode auth");
        int authStatus = 2022;
        // The sid is read from preferences, not from the field, so this works on a new instance
        // once connectWithAuth has saved it.
        sessionId = WiFiinPreferences.getPreferenceString(appContext, sidKey);
        String checkLoginRepUrl = "http://wifi.ideal.sh.cn:8080/wifi/checkLoginRZX?callback=abc&sid=" + sessionId;
        String pageContent = WiFiinPreferences.getPreferenceString(appContext, paramsKey);
        try {
            // Unparseable or absent JSON leaves the map null, and the request then goes out
            // without the copied fields.
            pageData = JsonUtils.jsonToMap(pageContent);
        } catch (Exception e) {
            pageData = null;
        }
        AppLog.info(TAG, "本地取到的resMap:" + pageData);
        if (pageData != null && pageData.size() > 0) {
            for (String key : pageData.keySet()) {
                // Only usermac, company and remark are copied, with keys matched ignoring case;
                // the other pageview fields are left out.
                if ("usermac".equalsIgnoreCase(key) || "company".equalsIgnoreCase(key) || "remark".equalsIgnoreCase(key)) {
                    checkLoginRepUrl += "&" + encodeParam(key) + "=" + encodeParam(pageData.get(key));
                }
            }
        }
        // The code is appended after the copied fields, as in &identify_code=1234, followed by the
        // phone and the timestamp.
        checkLoginRepUrl += "&identify_code=" + encodeParam(smsCode);
        // The phone number goes in userphone.
        checkLoginRepUrl += "&userphone=" + encodeParam(phone);
        checkLoginRepUrl = checkLoginRepUrl + "&_=" + System.currentTimeMillis();
        // The reply is only logged; the result is 1005 when the network check below is positive
        // and 2022 otherwise.
        String smsAuthRes = httpClient.fetchUrl(checkLoginRepUrl, null, true, 0);

        AppLog.info(TAG, "response smsAuth res:" + smsAuthRes);
        NetConnection netconnLocal = new NetConnection(this.network);
        int netStatus = netconnLocal.checkNetworkConnection();
        if (netStatus > 0) {
            authStatus = 1005;
        }
        return authStatus;
    }

    private static String encodeParam(String value) {
        // A null value is encoded as the text null; the catch only returns the raw text if UTF-8
        // were unsupported.
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * 标准化url地址：去掉标签、空白和&nbsp;
     */
    public String normalizeUrl(String pageContent) {
        // Steps run in order: tags are stripped, then all whitespace, then &nbsp;, and finally
        // /mcd/portal/request is shortened to /mcd/portal. For example, "<p>
        // /mcd/portal/request?sid=1&nbsp;</p>" becomes "/mcd/portal?sid=1". A null argument
        // throws.
        pageContent = pageContent.replaceAll("<[^>]*>", "");
        pageContent = pageContent.replaceAll("\\s{1,}", "");
        pageContent = pageContent.replaceAll("&nbsp;", "");
        // Unlike the replaceAll calls above, replace matches literally, and it replaces every
        // occurrence.
        pageContent = pageContent.replace("/mcd/portal/request", "/mcd/portal");
        AppLog.info(TAG, "Url处理结果：" + pageContent);
        return pageContent;
    }
}
