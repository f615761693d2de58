/*
 * Sends the GET and POST requests of a portal login and returns each response as an
 * HttpResponseResult. The constructor builds one shared OkHttpClient with automatic redirects off,
 * so 3xx answers come back with their Location header for the caller to handle. A per-host cookie
 * jar carries the session across calls. getRequest and postRequest both go through doHttpRequest,
 * which can also follow refresh or script jumps inside a page by calling itself with GET until a
 * page has none.
 */
package com.evtatix.wifisdk.connect.chinanet;

import android.net.Network;
import android.os.Build;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.tools.Log;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 门户认证使用的 HTTP 客户端
 */
public class PortalHttpClient {

    private static String TAG = "PublicHttpClient2";
    private String lastUrl = "";
    private String userAgent = "Mozilla/5.0 (Linux; Android 6.0.1; Nexus 6 Build/MMB29V) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.105 Mobile Safari/537.36";
    private String networkLabel = "CDMA+WLAN";

    private OkHttpClient httpClient = null;

    // 页面中 JavaScript 跳转地址
    private static final Pattern refreshPattern = Pattern.compile("[.\n]*<script .+?>\\S*\\s*window.location.href =\"(.+?)\";\\s*\\S*</script>");
    public PortalHttpClient() {
        this(null);
    }
    // 带有参数的构造方法
    public PortalHttpClient(Network network) {

        TrustManager[] trustManager = new TrustManager[]{new CertValidityTrustManager(this)};
        try {
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
            // With a Network on API 23 or later, sockets are opened on that network. This branch
            // sets no sslSocketFactory, so CertValidityTrustManager is installed only in the else
            // branch.
            if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                httpBuilder.socketFactory(network.getSocketFactory());
                Log.e(TAG,"使用network2");
            } else {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustManager, new SecureRandom());
                httpBuilder.sslSocketFactory(sslContext.getSocketFactory());
                Log.e(TAG,"不使用network2");
            }
            httpBuilder.hostnameVerifier(new PlatformHostnameVerifier(this));
            // 时间设置 retryOnConnectionFailure,是否重复尝试第一次连接
            httpClient = httpBuilder.retryOnConnectionFailure(true) // 重试
                    .followSslRedirects(false).followRedirects(false) // 不使用重定向
                    .connectTimeout(10, TimeUnit.SECONDS)  // 连接超时
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS).cookieJar(new HostCookieJar(this))// 需要自己添加cookie的 cookieJar
                    .build();
        } catch (Exception e) {
            // Any setup failure, such as SSLContext initialisation, is rethrown unchecked, so
            // construction either yields a client or throws.
            throw new RuntimeException(e);
        }

    }

    // 执行请求（1=GET，2=POST），isRefresh 为真时跟随页面中的刷新跳转
    private HttpResponseResult doHttpRequest(int requeseType,final String url, FormBody fb,boolean isRefresh) {

        HttpResponseResult httpResponseResult = null;

        Log.e(TAG,"url = "+url + "   requeseType = " + requeseType);
        // 这里的post request 添加body
        Request.Builder builder = new Request.Builder();
        // Type 2 attaches the form body as a POST and 1 leaves the builder as a GET. Any other
        // value logs and returns null before a request is made.
        if (2 == requeseType) {

            builder.post(fb);

        } else if (1 == requeseType) {
            // GET 请求不需要 body
        } else {

            Log.e(TAG, "doHttpRequest : Invalid method(1=Get,2=Post).");
            return httpResponseResult;
        }

        // The User-Agent header is replaced with networkLabel, and Connection: close asks that the
        // connection not be kept for reuse.
        Request request = builder.url(url).removeHeader("User-Agent").addHeader("User-Agent",networkLabel)  //设置请求头信息
                .addHeader("Connection", "close").build();
        try {
            // Set before executing, so after a chain of refresh jumps it holds the last URL tried,
            // even if that request then failed.
            lastUrl = url;
            final Response response = httpClient.newCall(request).execute();

            if(response!=null) {
                int code = response.code();
                // Reading the body as a string consumes it; this text is what both refresh checks
                // below search.
                String body = response.body().string();
                String location = response.header("Location");
                Log.i(TAG, "code = " + code);
                Log.i(TAG, "location = " + location);

                Log.i(TAG, "Response = " + CommonUtils.formatForLog(body,false));

                httpResponseResult = new HttpResponseResult(this, code, location, body);

                if(isRefresh) { //跟踪refresh循环
                    Log.i(TAG, "============0============");

                    // The refresh target found by UrlBuilder comes first. Only a target starting
                    // with "http" is followed, and each follow is a new GET with no form body.
                    String refresh = UrlBuilder.findRefreshUrl(url, body );
                    Log.i(TAG, "refreshJumpUrl = " + refresh);
                    if(refresh!=null && refresh.startsWith("http")) {
                        return doHttpRequest(1, refresh, null, isRefresh);

                    } else {
                        // The fallback looks for a script that assigns window.location.href. For
                        // <script type="text/javascript">window.location.href
                        // ="/auth/next";</script>, group 1 is /auth/next, which resolveUrl
                        // combines with the current url before the recursive GET. The pattern
                        // needs one space before = and none after it.
                        if (body != null && body.length() > 10) {
                            Matcher m = refreshPattern.matcher(body);
                            if (m.find()) {
                                String group = m.group(1);
                                Log.i(TAG, "group = " + group);
                                return doHttpRequest(1, UrlBuilder.resolveUrl(group, url), null, isRefresh);
                            }
                        }
                    }
                }
            }
            Log.i(TAG, "============1============");
        } catch (IOException e) {
            Log.i(TAG, "doHttpRequest failed."+e.toString());
            e.printStackTrace();
        }

        // Returns the last page reached when refresh following is on. It returns null if the
        // request type was invalid or an IOException occurred.
        return httpResponseResult;
    }

    /**
     * Adds every map entry as a form field in the map's iteration order; an empty map yields an
     * empty form body.
     */
    public static FormBody buildFormBody(Map<String, String> map) {
        FormBody.Builder builder = new FormBody.Builder();
        Set<String> keys = map.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            AppLog.debug(TAG, "key = " + key);
            builder.add(key, map.get(key));
        }
        return builder.build();
    }

    public HttpResponseResult postRequest(String url, FormBody fb, boolean isRefresh) {
        return doHttpRequest(2, url, fb, isRefresh);
    }

    public HttpResponseResult getRequest(String url, boolean isRefresh) {
        return doHttpRequest(1, url, null, isRefresh);
    }

    public String getLastUrl() {
        return lastUrl;
    }

}
