/*
 * Logs in on a portal through a one-click link rather than an SMS code. connect turns the query
 * string of the entry URL into a get_portal_url.htm request. It treats that response body as the
 * next URL and fetches it. The page is accepted only if it mentions witown.com, and it is kept
 * with its final URL in portalPage and portalUrl. connectWithAuth runs connect, then uses those
 * fields to find and fetch the onekey link, and reports whether the network became reachable. The
 * phone and ssid arguments play no part in the result.
 */
package com.evtatix.wifisdk.connect.smscodeauth;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.List;

/**
 * witown认证：
 （1）取出入口地址里的参数，构造 /get_portal_url.htm 的地址并请求，得到下一个地址
 （2）再发起请求，得到portalPage，并记下真正的portal url
 （3）在portalPage里找出一键登录(onekey)的链接，请求这个链接，再检查网络是否已接通。
 */
public class WitownPortalAuth extends SmsCodeAuthenticatorBase {
    private final static String TAG = WitownPortalAuth.class.getSimpleName();
    private String portalPage = null;
    private String portalUrl = null;
    HttpClient httpClient;
    private Network network;

    public WitownPortalAuth(Context context) {
        this(context, null);
    }

    public WitownPortalAuth(Context context, Network network) {
        super(network);
        httpClient = new HttpClient(context, network);
        this.network=network;
    }

    @Override
    public int connect(Context context, String entryPage, String entryUrl) {
        // 2023 remains the result when entryUrl is empty, has no '?' after its first character, or
        // the first request returns nothing.
        int ret = 2023;

        resultMap.put("first200url",entryUrl);
        resultMap.put("first200page", entryPage);

        if(!TextUtils.isEmpty(entryUrl)){
            int start,start2;
            if ((start = entryUrl.indexOf("?")) > 0 && start < entryUrl.length() ) {
                start2 = start + 1;
                String match1Url=UrlBuilder.resolveUrl("/get_portal_url.htm?" + entryUrl.substring(start2),entryUrl);
                resultMap.put("match1url", match1Url);

                String nextUrl = httpClient.getPage(match1Url,0);
                AppLog.debug(TAG, TAG + ",nextUrl:" + nextUrl);

                if (!TextUtils.isEmpty(nextUrl)) {
                    resultMap.put("match1rep",nextUrl);

                    // The response body itself is the next address. It is resolved against the URL
                    // reached by the first request.
                    String macth2url= UrlBuilder.resolveUrl(nextUrl,httpClient.lastUrl);
                    resultMap.put("macth2url",macth2url);

                    String page = httpClient.getPage(macth2url,0);
                    AppLog.debug(TAG,TAG + ",portalPage:" + page);
                    if (page != null && page.contains("witown.com")) {
                        resultMap.put("portalpage",page);
                        resultMap.put("portalurl", portalUrl);

                        portalPage = page;
                        // Taken after the second fetch, so it already reflects any redirects. It
                        // serves as the base for resolving the onekey link.
                        portalUrl = httpClient.lastUrl;
                        ret = 1;
                    } else {
                        setUnknownPage(page);
                        ret = 2021;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public int connectWithAuth(Context context, String ssid, String phone, String page, String url,AuthCancelToken token) {
        int ret=2022;
        try {
            if(token!=null && token.isCancelled()){
                Log.e(TAG, "认证被取消1");
                // The 2053 is kept and returned at the end without any request.
                ret=2053;
            }else{
                AppLog.debug(TAG, "Start auth:" + TAG);
                WiFiinPreferences.setPreferenceInt(context,"SMSAUTH_NEXTSTEP_APID", 40009);
                // Results from connect other than 1 (2021 or 2023) are returned unchanged.
                ret = connect(context, page, url);
                if (ret == 1) {
                    List<String> linksList = null;
                    String onekeyLoginUrl = "";
                    // Collects the href of every a tag. The loop keeps the last one that contains
                    // "onekey". For example, [/a, /onekey1, /x/onekey2] gives /x/onekey2.
                    linksList = UrlBuilder.getTagAttributes(this.portalPage, "a", "", "href");
                    if (linksList != null && linksList.size() > 0) {
                        for (String eachHref : linksList) {
                            if (eachHref != null && eachHref.contains("onekey")) {
                                onekeyLoginUrl = eachHref;
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(onekeyLoginUrl)) {
                        String loginUrl = UrlBuilder.resolveUrl(onekeyLoginUrl,portalUrl);
                        resultMap.put("loginurl",loginUrl);

                        // The login response is recorded but does not affect the result.
                        String loginRep = httpClient.getPage(loginUrl,0);
                        AppLog.debug(TAG,"the response of login:" + loginRep);
                        resultMap.put("loginrep",loginRep);

                        // The result comes only from this check: 1005 if the network is reachable,
                        // otherwise 2024.
                        NetConnection netConn = new NetConnection(network);
                        if (netConn.checkNetworkConnection() > 0) {
                            ret = 1005;
                        } else {
                            ret = 2024;
                        }
                    } else {
                        // With no onekey link, the portal page is kept as the unknown page and
                        // the result is 2021.
                        setUnknownPage(portalPage);
                        ret = 2021;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception overrides earlier progress and gives 2022.
            e.printStackTrace();
            ret = 2022;
        }
        return ret;
    }


}
