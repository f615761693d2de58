/*
 * Drives a two-step SMS-code login through a web portal: connect finds the portal page,
 * connectWithAuth requests the code, and connectWithFlag logs in with it. connect rewrites a
 * bootstrap.html URL to mobile_index.html, follows the href found in that page's script, and
 * accepts the result only if it mentions stat.js. It keeps that HTML and the client's lastUrl in
 * two instance fields, so connectWithAuth can use them only after connect has returned 1 on the
 * same object. connectWithAuth merges the page's authConfig JSON with the URL's query parameters,
 * saves the map and URL to preferences, and calls the account API. connectWithFlag rebuilds the
 * request from preferences alone, so it can run on a fresh instance, and judges the outcome by a
 * connectivity check.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GuangdaBankAuth extends SmsCodeAuthenticatorBase {
    private static final String TAG = GuangdaBankAuth.class.getSimpleName();


    /**
     * Preference keys shared by the two login steps: connectWithAuth writes the merged parameter
     * map as JSON and the portal URL, and connectWithFlag reads them back.
     */
    private final String PARAM_KEY = "guangdabank_param";
    private final String PORTAL_URL_KEY = "guangdabank_portalurl";

    /**
     * Every HttpClient and NetConnection in this class is built on this network; the no-argument
     * constructor leaves it null.
     */
    private Network network;

    /*
    * 认证页面的 html
     */
    private String portalPageHtml = null;

    /**
     * Set from httpClient.lastUrl once the portal page is accepted. Its query parameters are
     * merged into the request, and the same URL is later sent as redirect.
     */
    private String authPageUrl = null;


    public GuangdaBankAuth() {
        this(null);
    }

    public GuangdaBankAuth(Network network) {
        super(network);
        this.network = network;
    }


    // 提取 portalPage 的 authconfig json 字串
    public static String extractAuthConfig(String src) {
        // Matches text such as var authConfig = {"bitype":"x"}; and captures {"bitype":"x"} as
        // group 1. Because [^'\n]* stops at a single quote or a newline, the object must sit on
        // one line with no single quotes in it.
        String fnPattern = "var\\s*authConfig\\s*=\\s*(\\{[.]*[^'\\n]*\\})\\s*;";
        Pattern reg = Pattern.compile(fnPattern);
        // Stays empty when nothing matches; parseAuthConfig then fails on the empty string and
        // returns null.
        String jsonStr = "";
        Matcher m = reg.matcher(src);
        if (m.find()) {
            AppLog.info(TAG, "the match value:" + m.group(1));
            jsonStr = m.group(1);
        }

        return jsonStr;
    }


    /**
     * A null value is returned as null, so string concatenation in the callers appends it as the
     * text null. If UTF-8 is reported unsupported, the raw value is sent instead.
     */
    private static String encodeParam(String v) {
        if (v == null) {
            return null;
        }
        try {
            return URLEncoder.encode(v, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return v;
        }
    }


    // 解析 authConfig json，取出 iAuthDomain、iParams 中的 wlanuserip/wlanacip/ssid 以及 bitype
    private Map<String, String> parseAuthConfig(String json) {
        // Renames two fields on the way in: wlanuserip becomes userip and wlanacip becomes nasip.
        // If any of the five keys is missing or the JSON is malformed, the result is null rather
        // than a partial map.
        Map<String, String> map = new HashMap<String, String>();

        try {
            JSONObject jsonObj = new JSONObject(json);
            String domain = jsonObj.getString("iAuthDomain");
            JSONObject ilp = jsonObj.getJSONObject("iParams");
            String userip = ilp.getString("wlanuserip");
            String ip = ilp.getString("wlanacip");
            String ssid = ilp.getString("ssid");
            String bitype = jsonObj.getString("bitype");


            map.put("iAuthDomain", domain);
            map.put("userip", userip);
            map.put("nasip", ip);
            map.put("ssid", ssid);
            map.put("bitype", bitype);
        } catch (Exception e) {
            AppLog.info(TAG, "parse the json in the portal's js  failed");
            map = null;
        }
        return map;
    }


    @Override
    public int connect(Context context, String page, String url) {
        // Kept when the URL has no bootstrap.html or either fetch returns nothing. Only a page
        // that mentions stat.js turns it into 1.
        int ret = 2023;

        AppLog.info(TAG, "first 200 page url:" + url);
        // Here url holds the first portal URL. Only bootstrap.html URLs are followed, and they
        // are rewritten to mobile_index.html.
        if (url.contains("bootstrap.html")) {
            url = url.replace("bootstrap.html", "mobile_index.html");

            HttpClient httpClient = new HttpClient(context, network);
            String log1 = httpClient.getPage(url, 0);
            AppLog.info(TAG, "the response of the first 200 page request:" + log1);
            if (!TextUtils.isEmpty(log1)) {
                // The target is taken from the text between href= and </script>, and the next line
                // strips quotes from it. This assumes the script ends right after the href
                // assignment.
                String destUrl = CommonUtils.substringBetween(log1, "href=", "</script>", false);
                if (!TextUtils.isEmpty(destUrl)) {
                    destUrl = destUrl.replaceAll("['\"]", "").trim();

                    String last = httpClient.getPage(destUrl, 0);
                    AppLog.info(TAG, "portalPage:" + last);
                    if (last != null && last.contains("stat.js")) {
                        // get the authconfig
                        ret = 1;
                        portalPageHtml = last;
                        authPageUrl = httpClient.lastUrl;
                    } else {
                        // A null page also lands here, so the caller gets 2021 whenever the
                        // followed page is missing or lacks the stat.js marker.
                        setUnknownPage(last);
                        ret = 2021;
                        return ret;

                    }
                }
            }


        }

        return ret;
    }

    @Override
    public int connectWithAuth(Context context, String ssid, String phone, String page, String url, AuthCancelToken authCancelToken) {


        int ret;
        try {
            // Cancellation is checked only here, before any network request.
            if (authCancelToken != null && authCancelToken.isCancelled()) {
                Log.e(TAG, "认证被取消1");
                ret = 2053;
                return ret;
            }
            AppLog.info(TAG, "Start auth:" + TAG);

            // Records this flow's step identifier before the portal is contacted.
            WiFiinPreferences.setPreferenceInt(context, "SMSAUTH_NEXTSTEP_APID", 40012);
            // page lands in connect's unused page slot, and url becomes the URL connect
            // follows.
            ret = connect(context, page, url);


            // Any result other than 1 from connect is returned unchanged.
            if (ret == 1) {
                // get the url params
                Map<String, String> gdParams = UrlBuilder.parseParams(authPageUrl);
                String json = extractAuthConfig(portalPageHtml);
                Map<String, String> authConfig = parseAuthConfig(json);

                if (authConfig == null) {
                    ret = 2021;
                    return ret;
                }

                // Query parameters from the portal URL overwrite authConfig entries that have the
                // same key.
                if (gdParams != null) {
                    Iterator<String> iterator = gdParams.keySet().iterator();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        String v = gdParams.get(k);
                        authConfig.put(k, v);
                    }
                }

                authConfig.put("authtype", "1");
                authConfig.put("userName", phone);

                // Saved so that connectWithFlag can rebuild the request. The phone number saved as
                // userName is replaced there by phone.
                WiFiinPreferences.setPreferenceString(context, PARAM_KEY, JsonUtils.mapToJson(authConfig));
                WiFiinPreferences.setPreferenceString(context, PORTAL_URL_KEY, authPageUrl);


                // request the smscode
                String smsCodeUrl = authConfig.get("iAuthDomain") + "/api/v2/account?callback=abc";
                // iAuthDomain is the base of the URL, so it is not sent again. Values are appended
                // URL-encoded, in HashMap order.
                Iterator<String> keys = authConfig.keySet().iterator();

                // Because HashMap order is used, the parameter order in the URL is not fixed.
                String k;
                while (keys.hasNext()) {
                    k = keys.next();
                    if ("iAuthDomain".equalsIgnoreCase(k)) {
                        continue;
                    }
                    smsCodeUrl += "&" + k + "=" + encodeParam(authConfig.get(k));
                }

                // Appends the current time in milliseconds as _, so no two requests share the same
                // URL.
                smsCodeUrl += "&_=" + System.currentTimeMillis();

                HttpClient httpClient = new HttpClient(context, network);
                String last = httpClient.getPage(smsCodeUrl, 0);
                AppLog.info(TAG, "the response of request smscode :" + last);
                // The response body is not inspected; any non-empty reply counts as the code
                // having been sent.
                if (!TextUtils.isEmpty(last)) {
                    ret = 1009;
                } else {
                    ret = 2022;

                }


            }

        } catch (Exception e) {
            // Exceptions anywhere in the flow, including inside connect, end as 2022.
            e.printStackTrace();
            ret = 2022;
        }
        return ret;
    }

    @Override
    public int connectWithFlag(Context context, String phone, String smsCode, boolean isUnionLogin) {
        int ret;
        HttpClient httpClient;

        // Both values come only from preferences, so this works even if connect and
        // connectWithAuth ran on a different object.
        authPageUrl = WiFiinPreferences.getPreferenceString(context, PORTAL_URL_KEY);
        String params = WiFiinPreferences.getPreferenceString(context, PARAM_KEY);
        if (TextUtils.isEmpty(params)) {
            ret = 2023;
        } else {

            Map<String, String> p = null;
            try {
                // A parse failure leaves p null, which the next check turns into 2023.
                p = JsonUtils.jsonToMap(params);
            } catch (Exception e) {

            }

            if (authPageUrl == null || p == null || p.size() <= 0) {
                ret = 2023;
            } else {
                //        encode the portal url !
                try {
                    // redirect is encoded here, because its value is a whole URL inside the query.
                    // If encoding fails, redirect is sent empty.
                    authPageUrl = URLEncoder.encode(authPageUrl, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    AppLog.info(TAG, "encode url failed!");
                    authPageUrl = "";
                }


                // The saved userName is replaced by the phone passed now, and the SMS code goes in
                // as password.
                p.put("userName", phone);
                p.put("password", smsCode);
                p.put("redirect", authPageUrl);

                //        拼接url
                Map<String, String> logParams = new HashMap<String, String>(p);
                logParams.remove("password");
                AppLog.info(TAG, "get param for loc:" + logParams.toString());
                String authUrl = p.get("iAuthDomain") + "/api/v2/login?callback=abc";
                Iterator<String> keys = p.keySet().iterator();

                String k = "";
                while (keys.hasNext()) {
                    k = keys.next();
                    if ("iAuthDomain".equalsIgnoreCase(k)) {
                        continue;
                    }
                    // redirect is appended as-is because it was already URL-encoded above; every
                    // other value is encoded here.
                    authUrl += "&" + k + "=" + ("redirect".equals(k) ? p.get(k) : encodeParam(p.get(k)));
                }

                authUrl += "&_=" + System.currentTimeMillis();

                httpClient = new HttpClient(context, network);
                String last = httpClient.getPage(authUrl, 0);
                AppLog.info(TAG, "the response of login:" + last);

                String lastUrl = "";
                if (!TextUtils.isEmpty(last)) {
                    lastUrl = CommonUtils.substringBetween(last, "\"url\":\"", "\",", false);
                }

                // The extra jump is made only when the extracted value starts with http; a null or
                // empty value skips it.
                if (lastUrl != null && lastUrl.startsWith("http")) {
                    last = httpClient.getPage(lastUrl, 0);
                    AppLog.info(TAG, "the response of the last jump:" + last);
                }

                NetConnection nc = new NetConnection(network);
                // The login reply does not set the result; only the network check after both
                // requests decides between 1005 and 2024.
                if (nc.checkNetworkConnection() > 0) {
                    ret = 1005;

                } else {
                    ret = 2024;

                }

            }
        }

        return ret;
    }
}
