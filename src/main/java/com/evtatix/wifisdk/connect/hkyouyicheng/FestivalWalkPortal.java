/*
 * Logs in to a captive portal whose login form is posted to port 9997 of a host named in the
 * redirected URL's query, then checks that the connection works. connectWithAccounts fetches a
 * probe page and follows the first form's action. It then fills the login_form fields url and ip
 * from the url and uip query values of the last URL fetched, and posts them. Up to two script
 * redirects are followed after pauses, and the SSID and a network check decide the result. When no
 * form fields are found, the page is saved as an event with location data by reportLoginPortal;
 * getUrlParam is the query reader used throughout.
 */
package com.evtatix.wifisdk.connect.hkyouyicheng;

import android.content.Context;
import android.net.Network;

import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.event.EventUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.WifiConnectService;
import com.evtatix.wifisdk.connect.WifiConnector;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.operate.FormBean;
import com.evtatix.wifisdk.entity.Address;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 香港又一城
 *
 */
public class FestivalWalkPortal implements WifiConnectService {

    /**
     * Log tag; it is also passed to reportLoginPortal, where it is stored as the ApName field of
     * the event.
     */
    private String TAG = "FestivalWalk";
    /**
     * Shared by every request in connectWithAccounts; its lastUrl is read after each fetch, so
     * query parameters come from whichever page was fetched most recently.
     */
    private HttpClient httpClient = null;
    /**
     * Holds the newest response of the post-and-redirect chain; as an instance field it keeps its
     * value between calls.
     */
    private String lastPage = "";
    /**
     * The same Network is bound into httpClient and later into NetConnection, so the login traffic
     * and the final check use one interface.
     */
    private Network network;

    public FestivalWalkPortal(Context context, Network network) {
        httpClient = new HttpClient(context, network);
        this.network = network;
    }


    /**
     * Constant results: this class keeps no error, cancel or account state, and logout does
     * nothing.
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

    @Override
    public int connectWithAccounts(Context context, String ssid, List<ClientAccount> accounts, AuthCancelToken cancelToken) {
        // Cancellation is checked before any traffic; every cancellation point returns 2053.
        if (cancelToken != null && cancelToken.isCancelled()) {
            Log.e(TAG, "认证被取消1");
            return 2053;
        }

        // The probe body and httpClient.lastUrl are both used below; baseUrl is read as the portal
        // URL whose query carries sip, url and uip.
        String html = httpClient.getPage(System.getProperty("wifisdk.probe", "http://ping.netcheck.example") + "/ping/check.html", 0);
        // A null or empty probe response skips the login entirely and returns 2023.
        if (html != null && html.length() > 0) {

            // The comparison trims whitespace and ignores case, so a padded success body also
            // counts as already online and returns 1005 without a login.
            if (html.trim().equalsIgnoreCase("{\"result\":\"success\"}")) {
                return 1005;
            }

            if (cancelToken != null && cancelToken.isCancelled()) {
                Log.e(TAG, "认证被取消2");
                return 2053;
            }

            // The form's action is resolved against the probe URL. When that yields nothing, html
            // remains the probe response and login_form is searched there.
            FormBean firstForm = UrlBuilder.findForm(html, "");
            String loginUrl = UrlBuilder.resolveUrl(firstForm != null ? firstForm.getAction() : null, httpClient.lastUrl);

            if (loginUrl != null && loginUrl.length() > 0) {
                html = httpClient.getPage(loginUrl, 0);
            }

            FormBean form = UrlBuilder.findForm(html, "login_form");

            String sip = getUrlParam(httpClient.lastUrl, "sip");
            String loginUrl2 = "http://" + sip + ":9997/login";
            Log.i(TAG, "loginUrl=" + loginUrl2);
            Map<String, String> loginParams = form != null ? form.getParams() : null;
            // A missing form or a form with no fields goes to the reporting branch instead of
            // posting.
            if (loginParams != null && loginParams.size() > 0) {
                Set<String> keys = loginParams.keySet();
                // Only the url and ip fields are overwritten, and ip takes the uip query value.
                // Every other field is posted as the form supplied it. Replacing values of
                // existing keys does not alter the key set being iterated.
                for (String key : keys) {
                    if (key.equals("url")) {
                        String value2 = getUrlParam(httpClient.lastUrl, "url");
                        Log.i(TAG, "url-param=" + value2);
                        loginParams.put(key, value2);
                    }

                    if (key.equals("ip")) {
                        String value3 = getUrlParam(httpClient.lastUrl, "uip");
                        Log.i(TAG, "uip-param=" + value3);
                        loginParams.put(key, value3);
                    }
                }

                // A last cancellation check before the post.
                if (cancelToken != null && cancelToken.isCancelled()) {
                    Log.e(TAG, "认证被取消1");
                    return 2053;
                }

                Log.i(TAG, "=============开始认证=================");
                lastPage = httpClient.postForm(loginUrl2, httpClient.toFormBody(loginParams), 0);

                if (lastPage != null && lastPage.contains("setTimeout")) {
                    // 分析页面
                    String nextPage_flag = "window.location.href=\"";
                    int start = lastPage.indexOf(nextPage_flag);
                    if (start != -1) {
                        start = start + nextPage_flag.length();
                        int end = lastPage.indexOf("\"", start + 1);
                        String timeUrl = lastPage.substring(start, end);
                        Log.i(TAG, "timeUrl=" + timeUrl);
                        String result_url = UrlBuilder.resolveUrl(timeUrl, loginUrl2);
                        try {
                            // wait needs the monitor of this, hence the synchronized block. It
                            // acts as a one-second pause before the redirect is fetched, and a
                            // notify on this object would end it early.
                            synchronized (this) {
                                this.wait(1000);
                            }
                            lastPage = httpClient.getPage(result_url, 0);

                            // A second script redirect is followed after three seconds. Its URL is
                            // only trimmed, not resolved against the previous page.
                            if (lastPage != null && lastPage.contains("setTimeout")) {
                                start = lastPage.indexOf(nextPage_flag);
                                if (start != -1) {
                                    start = start + nextPage_flag.length();
                                    int end2 = lastPage.indexOf("\"", start + 1);
                                    String timeUrl2 = lastPage.substring(start, end2).trim();
                                    Log.i(TAG, "timeUrl2=" + timeUrl2);
                                    synchronized (this) {
                                        this.wait(3000);
                                    }
                                    lastPage = httpClient.getPage(timeUrl2, 0);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                // The outcome does not depend on the post responses: a case-insensitive mismatch
                // with the current network name returns 2025. Otherwise the network check returns
                // 1005 or 2024.
                String currssid = WifiConnector.getCurrentNetType(context);

                if (ssid != null && ssid.equalsIgnoreCase(currssid)) {
                    NetConnection netConnection = new NetConnection(network);
                    int tag = netConnection.checkNetworkConnection();
                    //存在网络
                    if (tag > 0) {
                        return 1005;
                    } else {
                        return 2024;
                    }
                } else {
                    // 不是相应的热点
                    Log.i(TAG, "Wrong hot name :" + currssid);
                    return 2025;
                }

            } else {
                Log.i(TAG, "==========没有解析到参数========");
                // 上报登录页面
                if (html != null && html.length() > 0) {
                    reportLoginPortal(context, html, TAG);
                } else {
                    return 2023;
                }
                return 2022;
            }

        } else {
            return 2023;
        }
    }


    /**
     * 获取url 参数
     *
     * @param url       地址
     * @param paramName 参数名
     * @return 参数值，没有时为 null
     */
    private String getUrlParam(String url, String paramName) {
        // Takes the text after the first '?', splits it on '&' and then each piece on '='. Values
        // are returned as written, without URL decoding. url must not be null.
        String rs = null;
        Log.i(TAG, "url=" + url);
        Log.i(TAG, "paramName=" + paramName);
        if (url.contains("?")) {
            int start = url.indexOf("?");
            url = url.substring(start + 1);

            String[] split = url.split("&");
            if (split != null && url.length() > 0) {
                for (String s : split) {
                    String[] split2 = s.split("=");
                    if (split2.length > 0 && split2[0].equals(paramName)) {
                        if (split2.length == 1) {
                            Log.i(TAG, paramName + "参数值为空");
                            return rs;
                        } else if (split2.length == 2) {
                            rs = split2[1];
                            Log.i(TAG, "split2[1]=" + rs);
                            return rs;
                        }
                    }
                }
            }
        }
        return rs;
    }

    /**
     * 上传登录页面
     *
     * @param html 登录页面
     * @param tag  热点名称
     */
    private void reportLoginPortal(Context context, String html, String tag) {
        // Collects the page, the stored apMacAddr preference, the tag and the latest address into
        // one map, saved as a "LoginPortalPage" event.
        Address lastestAddress = CommonUtils.getAddress(context);
        Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("LoginPortalPage", html);
        eventData.put("ApMac", WiFiinPreferences.getPreferenceString(context, "apMacAddr"));
        eventData.put("ApName", tag);
        eventData.put("LoginPortalLatitude", lastestAddress.getLatitude() + "");
        eventData.put("LoginPortalLongitude", lastestAddress.getLongitude() + "");
        eventData.put("Province", lastestAddress.getProvince());
        eventData.put("City", lastestAddress.getCity());
        // The address parts are joined with no separators.
        eventData.put("LoginPortalAddress", lastestAddress.getProvince() + lastestAddress.getCity() + lastestAddress.getDistrict() + lastestAddress.getStreet() + lastestAddress.getStreetNumber());
        EventUtils.saveEvent(context, "LoginPortalPage", eventData);
    }

}
