/*
 * Runs SMS-code login against captive portals and recognises three kinds of page: portal pages
 * whose script holds a DATA.AUTH value, airport pages that load geturl.js and portal_core.js, and
 * pages that reach the login through two ref= redirects. requestValidateCode and connect sort the
 * page and write into WiFiinPreferences the next step id, the auth value and the URLs that later
 * requests need. connectWithFlag reads that step id back, so one of those two methods must run
 * first, and it sends the matching login request. It then polls connectivity up to three times. In
 * the portal branch, a logoff URL is dug out of an XML comment on the data page and stored for
 * logout; the instance fields portalPage, authValue and xmlValues carry state between these calls.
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
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.Request;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WiwideSmsAuth extends SmsCodeAuthenticatorBase{
    private static final String TAG = WiwideSmsAuth.class.getSimpleName();
    private static final String PORTAL_HOST = "wiportal.wiwide.com";
    /**
     * connectWithFlag reads the int under this key and picks its branch from it; with no stored
     * value or any other value it returns 2021 and sends no request.
     */
    public static final String KEY_NEXT_STEP_ID = "wiwide_nextstemp_id";// 下一个该执行的操作id key
    public static final int STEP_PORTAL_AUTH = 0X1001;// 已取得auth值，下一步portal登录
    public static final int STEP_AIRPORT_LOGIN = 0X1002;// airport页面，下一步ajax登录

    /**
     * Written by handlePortalUrl with KEY_PORTAL_URL; the STEP_PORTAL_AUTH branch of
     * connectWithFlag reads both back, so they must still hold the values from the same portal
     * page.
     */
    private static final String KEY_AUTH_VALUE = "wiwide_auth_value";// 注册或认证时使用的auth
    private static final String KEY_PORTAL_URL = "wiwide_portal_url";// auth值对应的认证url

    private HttpClient httpHelper;// 发送http请求的工具类
    private Network network;
    /**
     * Used twice: to pick the script block in extractAuthScript and to find the quoted value
     * inside it with findQuotedValue.
     */
    private final String dataAuthKey = "DATA.AUTH";
    private final String phoneStrKey = "DATA.PHONE_STR";
    private final String logoffUrlKey = "LogoffURL";// 登录执行后得到的下线接口
    private String logoffUrl;// 从登陆返回结果中解析出来的下线接口
    private String phoneStr;
    private String authValue;
    /**
     * Holds only the script block that contains DATA.AUTH, not the whole page. It stays null when
     * the page has no such block, and findQuotedValue then returns null for it.
     */
    private String portalPage = null;// 记录portal页面的内容

    private final String airportUrlKey = "wiwide_airport_url";
    private final String cookieKey = "wiwide_airPort_coockie";

    /**
     * Cleared at the start of each parseLogoffXml call, so it only reflects the most recent parse.
     */
    private Map<String, String> xmlValues = new HashMap<String, String>();// 保存解析xml后的键值对

    public WiwideSmsAuth(Context context) {
        this(context, null);
    }

    /**
     * network may be null, as the one-argument constructor passes; the same value goes to the base
     * class, the HttpClient and the NetConnection used when polling.
     */
    public WiwideSmsAuth(Context context, Network network) {
        super(network);
        httpHelper = new HttpClient(context, network);
        this.network = network;
    }

    @Override
    public int logout(Context context) {
        // Read from preferences, not from the field, so logout also works on a new instance after
        // an earlier connectWithFlag stored the value.
        logoffUrl = WiFiinPreferences.getPreferenceString(context, logoffUrlKey);

        // Only a value starting with "http" is requested. logout returns 1 only when that
        // request gives a non-null body.
        if (logoffUrl != null && logoffUrl.startsWith("http")) {
            // 登陆执行后得到下线地址
            String result = httpHelper.fetchUrl(logoffUrl, null, true, 0);
            AppLog.info(TAG, "Logout response:" + result);

            if (result != null) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public int requestValidateCode(Context context, String ssid, String phone, String page, String url,
            AuthCancelToken cancelToken) {
        try {
            // The three ways (portal, airport, ref redirects) are tried in that order, and the
            // token is checked before each one. A way that fails falls through to the next. An
            // exception, or no way matching, gives 2022.
            int cancelled = 2053;
            if (cancelToken != null && cancelToken.isCancelled()) {
                Log.e(this.tag, "\u8ba4\u8bc1\u88ab\u53d6\u6d881");
                return cancelled;
            }
            AppLog.info(TAG, "start wiwide auth");
            // Written every time, before any way is tried.
            WiFiinPreferences.setPreferenceInt(context, "SMSAUTH_NEXTSTEP_APID", 40002);
            AppLog.info(TAG, "PortalUrl:" + url);

            // portal方式: 取得auth值后请求验证码
            if (handlePortalUrl(context, page, url) == 1) {
                if (cancelToken != null && cancelToken.isCancelled()) {
                    Log.e(this.tag, "\u8ba4\u8bc1\u88ab\u53d6\u6d882");
                    return cancelled;
                }
                // If the portal script already has a quoted DATA.PHONE_STR, no code is sent. Login
                // goes straight on with isLogin true and a null smsCode. handlePortalUrl has just
                // stored STEP_PORTAL_AUTH, so connectWithFlag takes its checkloginnum path.
                phoneStr = findQuotedValue(phoneStrKey, portalPage);
                if (!TextUtils.isEmpty(phoneStr)) {
                    // 页面中已有手机号，直接登录
                    AppLog.info(TAG, "login success before   wiwide wifi");
                    return connectWithFlag(context, phone, null, true);
                }
                // The captcha path is resolved against the portal url. If the result does not
                // start with "http", 2021 is returned before any request is sent.
                String captchaUrl = UrlBuilder.resolveUrl("/portal/captcha", url);
                AppLog.info(TAG, "req smsCode Url:" + captchaUrl);
                Map<String, String> captchaParams = new HashMap<String, String>();
                captchaParams.put("lang", "zh");
                captchaParams.put("phone", phone);
                captchaParams.put("auth", this.authValue);
                if (!captchaUrl.startsWith("http")) {
                    return 2021;
                }
                String captchaResponse = httpHelper.postForm(captchaUrl, httpHelper.toFormBody(captchaParams), 0);
                AppLog.info(TAG, "req SmsCode response\uff1a" + captchaResponse);
                // Any non-empty body counts as the code being sent. A null or empty body drops
                // through to the airport check on the same page.
                if (!TextUtils.isEmpty(captchaResponse)) {
                    return 1009;
                }
            }

            if (cancelToken != null && cancelToken.isCancelled()) {
                Log.e(this.tag, "\u8ba4\u8bc1\u88ab\u53d6\u6d883");
                return cancelled;
            }
            // airport方式
            if (handleGetUrlPage(context, page) == 1) {
                // url is saved here so that STEP_AIRPORT_LOGIN can build /portal/ajaxlogin
                // from it later.
                WiFiinPreferences.setPreferenceString(context, airportUrlKey, url);
                String regUrl = UrlBuilder.resolveUrl("/portal/ajaxregbymobile", url);
                Map<String, String> regParams = new HashMap<String, String>();
                regParams.put("mobile", phone);
                regParams.put("type", "sms");
                regParams.put("areacode", "");
                String regResponse = httpHelper.postForm(regUrl, httpHelper.toFormBody(regParams), 0);
                AppLog.info(TAG, "request smscode response:" + regResponse);
                // Only a body that is "1" after trimming, in any case, counts as success. Anything
                // else falls through to the ref-redirect way.
                if (regResponse != null && regResponse.trim().equalsIgnoreCase("1")) {
                    AppLog.info(TAG, "req smscode success");
                    return 1009;
                }
            }

            if (cancelToken != null && cancelToken.isCancelled()) {
                Log.e(this.tag, "\u8ba4\u8bc1\u88ab\u53d6\u6d884");
                return cancelled;
            }
            // 一键登录方式
            if (followRefRedirects(context, page, url) == 1) {
                String oneClickUrl = "http://auth.vip-wifi.com/login?auth_type=oneclick&auth_info=&srcURL="
                        + URLEncoder.encode(url, "utf-8");
                String oneClickResponse = httpHelper.getPage(oneClickUrl, 0);
                AppLog.info(TAG, "the response of on key login:" + oneClickResponse);
                return CommonUtils.checkNetworkState(network);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 2022;
    }

    /**
     * Splits str on ';' and takes the first piece that contains key and has a quote pair. It
     * returns the text between that piece's first and last single quote. For "var DATA.AUTH =
     * 'abc'" the quotes sit at 16 and 20, so the result is "abc". A quote at index 0 does not
     * count. An empty key or str, or no match, gives null.
     */
    public String findQuotedValue(String key, String str) {
        String res = null;
        if(TextUtils.isEmpty(key) || TextUtils.isEmpty(str)){
            return res;
        }

        String[] split = str.split(";");
        for(String s : split){
            if(s.contains(key)){
                int i = s.indexOf("'");
                int i1 = s.lastIndexOf("'");
                if(i > 0 && i1 >0 && i < i1 ){
                    res = s.substring(i+1,i1);
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Nothing is stopped here. Stopping only happens through the AuthCancelToken checks in
     * requestValidateCode.
     */
    @Override
    public boolean cancel() {
        return false;
    }

    /**
     * Returns 2023 when portalUrl is null or lacks PORTAL_HOST, 2021 when no auth value is found,
     * and 1 on success. The portal URL is stored before the auth check, so a 2021 still overwrites
     * KEY_PORTAL_URL.
     */
    private int handlePortalUrl(Context context, String page, String portalUrl){
        int res = 2023;
        // A portalUrl without the wiwide portal host is passed over, and the page is kept through
        // setUnknownPage.
        if(portalUrl == null || !portalUrl.contains(PORTAL_HOST)){
            setUnknownPage(page);
            return res;
        }
        WiFiinPreferences.setPreferenceString(context, KEY_PORTAL_URL, portalUrl);// 记录下portal地址
        // extractAuthScript returns null when no script holds DATA.AUTH. authValue is then empty
        // and 2021 follows.
        portalPage = extractAuthScript(page);
        authValue = findQuotedValue(dataAuthKey, portalPage);
        if (TextUtils.isEmpty(authValue)) {
            setUnknownPage(page);
            return 2021;
        }

        // 登入下一步,执行登录或者注册
        WiFiinPreferences.setPreferenceString(context, KEY_AUTH_VALUE, authValue);
        // This step id is what sends a later connectWithFlag into its portal branch.
        WiFiinPreferences.setPreferenceInt(context, KEY_NEXT_STEP_ID, STEP_PORTAL_AUTH);
        res = 1;
        return res;
    }

    private int handleGetUrlPage(Context context, String page){
        int res = 1;
        // Both script names must appear in the page. Only then is STEP_AIRPORT_LOGIN stored;
        // otherwise the page is kept through setUnknownPage and 2021 is returned.
        if(page.contains("geturl.js")&& page.contains("portal_core.js")){
            WiFiinPreferences.setPreferenceInt(context, KEY_NEXT_STEP_ID, STEP_AIRPORT_LOGIN);
        }else{
            res = 2021;
            setUnknownPage(page);
        }
        return res;
    }

    @Override
    public int connect(Context context, String page, String url) {
        // 第一步: 请求portal，得到auth认证值 ,和应该要执行的下一步操作
        // 保存用于登陆认证的auth和用于注册的auth
        int res = handlePortalUrl(context, page, url);
        if(res == 1){
            return res;
        }

        res = handleGetUrlPage(context, page);
        return res;
    }

    @Override
    public int connectWithFlag(Context ctxt, final String phone, String smsCode, boolean isLogin) {
        int res = 2021;
        AppLog.info(TAG, "wiwide phone + smscode auth");
        if (httpHelper == null) {
            httpHelper = new HttpClient(ctxt);
        }
        // Default 0 matches neither step constant, so without an earlier requestValidateCode or
        // connect the default branch returns 2021.
        int stepCode = WiFiinPreferences.getPreferenceInt(ctxt, KEY_NEXT_STEP_ID, 0);
        switch (stepCode) {
            case STEP_PORTAL_AUTH:// 登录/注册方式
                String auth = WiFiinPreferences.getPreferenceString(ctxt, KEY_AUTH_VALUE);
                String portalUrl = WiFiinPreferences.getPreferenceString(ctxt, KEY_PORTAL_URL);

                // Register posts the SMS code to synclogin only when portalUrl starts with "http"
                // and auth is non-null. The login path instead GETs checkloginnum with auth added
                // as a query. In both paths the response is only logged, and wifilogin is sent
                // next.
                if(!isLogin){
                    String reqPortalAuth = "/portal/synclogin";
                    // 注册
                    HashMap<String, String> registerParams = new HashMap<String, String>();
                    registerParams.put("lang", "zh");
                    registerParams.put("phone", phone);
                    registerParams.put("code", smsCode);
                    registerParams.put("auth", auth);
                    if (portalUrl != null && portalUrl.startsWith("http") && auth != null) {
                        String reqRegisterUrl = UrlBuilder.resolveUrl(reqPortalAuth, portalUrl);

                        String registerResponse = httpHelper.postForm(reqRegisterUrl,
                                httpHelper.toFormBody(registerParams), 0);

                        AppLog.info(TAG, "wiwide SmsCode Login response：" + registerResponse);
                    }
                }else{
                    String checDevicenum = "portal/checkloginnum";
                    String checkDevixcePortalUrl = UrlBuilder.resolveUrl(checDevicenum, portalUrl);
                    String urlFormat = checkDevixcePortalUrl+"?auth="+auth;
                    String checkDeviceResponse = httpHelper.fetchUrl(urlFormat, null, true, 0);
                    AppLog.info(TAG, "checkloginnum response:" + checkDeviceResponse);
                }

                // 然后 登录认证并拨号以便获取下线地址
                String wifiLoginUrl = "portal/wifilogin/";
                String loginUrl = UrlBuilder.resolveUrl(wifiLoginUrl, portalUrl);
                Map<String, String> loginParam = new HashMap<String, String>();
                loginParam.put("auth",auth);
                loginParam.put("lang","zh");

                String response = httpHelper.postForm(loginUrl, httpHelper.toFormBody(loginParam), 0);
                AppLog.info(TAG, "wifilogin response:" + response);
                // 从response中取出data地址

                Map<String, String> result = parseJsonMap(response);
                if (null == result || result.size() < 0){
                    return 2022;
                }
                String dataUrl = result.get("data");
                AppLog.info(TAG, "截取到的data地址："+dataUrl);
                if(dataUrl == null){
                    // data 地址为空，不正常
                    return 2022;
                }
                String dataResponse = httpHelper.fetchUrl(dataUrl, null, true, 0);
                AppLog.info(TAG, dataResponse);
                // The logoff URL sits inside an HTML comment on the data page. The comment body is
                // parsed as XML, and only a LogoffURL element is kept. logout later uses the
                // stored value, but only if it starts with "http".
                String logoffUrlStr = dataResponse == null ? null : extractCommentValue(dataResponse, logoffUrlKey);
                if(!TextUtils.isEmpty(logoffUrlStr)) {// 合法性验证
                    ByteArrayInputStream stream = new ByteArrayInputStream(logoffUrlStr.getBytes());
                    boolean b = parseLogoffXml(stream, "UTF-8");
                    if (b) {
                        if (xmlValues != null && xmlValues.size() > 0) {
                            if (xmlValues.containsKey(logoffUrlKey)) {
                                logoffUrl = xmlValues.get(logoffUrlKey);
                                AppLog.info(TAG, "下线地址:" + logoffUrl);
                                WiFiinPreferences.setPreferenceString(ctxt, logoffUrlKey, logoffUrl);// 保存该地址到本地，心跳时直接检测
                            }
                        }
                    }
                }
                break;
            case STEP_AIRPORT_LOGIN:// 临时 airport
                // Set by requestValidateCode's airport path, not by connect. After connect alone
                // it may be empty, or left from an earlier run.
                String airportUrl = WiFiinPreferences.getPreferenceString(ctxt, airportUrlKey);
                if(TextUtils.isEmpty(airportUrl)){
                    return  res;
                }
                String requestAction = "/portal/ajaxlogin";
                String urlAirlogin = UrlBuilder.resolveUrl(requestAction, airportUrl);
                HashMap<String, String> airportParam = new HashMap<String, String>();
                airportParam.put("user", phone);// 用户名
                airportParam.put("password", smsCode);// 手机验证码
                // User and password carry the phone and the SMS code. The response is only logged;
                // success is decided by the polling below.
                String airportResponse = httpHelper.postForm(urlAirlogin, httpHelper.toFormBody(airportParam), 0);
                AppLog.info(TAG, "wiwide SmsCode Login response：" + airportResponse);
                break;
            default:
                return res;
        }

        NetConnection netConnection = new NetConnection(network);
        //重试3次
        for (int i = 0; i < 3; i++) {
            try {
                synchronized (this) {
                    this.wait(2000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int netStatus = netConnection.checkNetworkConnection();

            if (netStatus == 1) {
                res = 1005;
                break;
            } else {
                res = 2024;
            }
        }
        return res;
    }

    /**
     * Keeps the text of LogoffURL, MessageType and ResponseCode elements; a later element with the
     * same name overwrites an earlier one. It returns false on any exception, and true otherwise
     * even when nothing was found.
     */
    public boolean parseLogoffXml(InputStream inStream, String charsetName) {
        xmlValues.clear();
        XmlPullParserFactory pullParserFactory;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(inStream, charsetName);

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for events that are not tags. The constant-first equals calls
                // below therefore never throw on it.
                String nodeName = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:

                        if (logoffUrlKey.equals(nodeName)) {
                            xmlValues.put(logoffUrlKey, parser.nextText());
                        } else if ("MessageType".equals(nodeName)) {
                            xmlValues.put("MessageType", parser.nextText());
                        } else if ("ResponseCode".equals(nodeName)) {
                            xmlValues.put("ResponseCode", parser.nextText());
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if ("Redirect".equals(nodeName)) {
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.info(TAG, e.toString());
            return false;
        }
        return true;
    }

    /**
     * 依次跟随页面中的两个ref跳转链接，最终页面包含auth_injection.js时返回1
     * @param page
     * @param portalUrl
     * @return
     */
    public int followRefRedirects(Context context, String page, String portalUrl){
        int res = 2023;
        // Quotes and all whitespace are removed before the search, so `href = "x";` becomes
        // `href=x;`. CommonUtils.substringBetween is then given the markers "ref=" and ";".
        String findHref = CommonUtils.substringBetween(page.replaceAll("[\"']","").replaceAll("\\s*", ""), "ref=", ";", false);
        AppLog.info(TAG, "the first href url:" + findHref);
        if(!TextUtils.isEmpty(findHref)) {
            String firstHrefResponse = httpHelper.getPage(findHref, 0);
            AppLog.info(TAG, "the response of first url:" + firstHrefResponse);
            if (!TextUtils.isEmpty(firstHrefResponse)) {
                // 记录开始时间的cookie
                Request request = new Request.Builder().url(findHref).build();
                Cookie cookie = new Cookie.Builder().name("startTime").value(String.valueOf(System.currentTimeMillis()))
                        .path("/").domain(request.url().host()).build();
                new PersistentCookieStore(context).addCookie(request.url(), cookie);
                // The first page is searched for its own ref= link the same way. The page that
                // link returns is what must reference auth_injection.js.
                String secondHref = CommonUtils.substringBetween(firstHrefResponse.replaceAll("[\"']", "").replaceAll("\\s*", ""),
                        "ref=", ";", false);
                AppLog.info(TAG, "the second href url:" + secondHref);
                String secondHrefResponse = httpHelper.getPage(secondHref, 0);
                AppLog.info(TAG, "the response of the second ref url-(portalPage):" + secondHrefResponse);
                // Success requires the second page to reference auth_injection.js. Otherwise that
                // page is kept through setUnknownPage and 2021 is returned.
                if (secondHrefResponse != null && secondHrefResponse.contains("auth_injection.js")) {
                    res = 1;
                } else {
                    setUnknownPage(secondHrefResponse);
                    res = 2021;
                }
            }
        }
        return res;
    }

    /**
     * 取出包含DATA.AUTH的script内容
     * @param page
     * @return
     */
    public String extractAuthScript(String page) {
        // The split is on the literal "<script>", so a tag with attributes does not start a new
        // piece. A piece is used only if it has a closing tag with at least one character after
        // it. For "<script>var DATA.AUTH='a';</script><p>" the result is "var DATA.AUTH='a';".
        String[] elems = page.split("<script>");
        String result = null;
        for (String elem: elems) {
            int close = elem.indexOf("</script>");
            if (close < 0 || close+"</script>".length() >= elem.length()) {
                continue;
            }

            if(elem.contains(dataAuthKey)) {
                result = elem.substring(0, close);
                break;
            }
        }
        return result;
    }

    public String extractCommentValue(String page, String key){
        // Works like extractAuthScript, but with comment markers. The first comment containing key
        // is returned without its markers, and null if there is none.
        String[] elems = page.split("<!--");// 注释关键字 LogoffURL
        String result = null;
        for (String elem: elems) {
            int close = elem.indexOf("-->");
            if (close < 0 || close+"-->".length() >= elem.length()) {
                continue;
            }

            if(elem.contains(key)) {
                result = elem.substring(0, close);
                break;
            }
        }
        return result;
    }

    /**
     * Each value is turned into a string with getString. "{}" gives an empty map, while any parse
     * failure, including a null input, gives null.
     */
    public static Map<String, String> parseJsonMap(String jsonStr){
        Map<String, String> map = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            Iterator<String> iterator = jsonObject.keys();
            String key;
            String value ;

            map = new HashMap<String, String>();
            while (iterator.hasNext()){
                key = iterator.next();
                value = jsonObject.getString(key);
                map.put(key, value);
            }
        } catch (Exception e) {
            AppLog.info(TAG, "转换错误");
            map = null;
        }
        return map;
    }
}
