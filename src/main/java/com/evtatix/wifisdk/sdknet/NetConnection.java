/*
 * Wraps OkHttp for the SDK's requests. The constructor builds one client per instance with equal
 * connect, write and read timeouts and with automatic redirects turned off. That client goes
 * either through a given Android Network's sockets or through CertValidityTrustManager.
 * fetchUrlWithAgent performs GETs and follows Location headers itself, while postJson sends a body
 * passed through CommonUtils and decodes the reply the same way. checkNetworkConnection and
 * checkInternetAccess are reachability probes built on those GETs. An optional AuthCancelToken is
 * checked before each request and after a failure; once it is cancelled, its cancelResult() text
 * is returned in place of a reply.
 */
package com.evtatix.wifisdk.sdknet;

import android.net.Network;
import android.os.Build;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.tools.Log;

import java.io.IOException;
import java.net.CookieStore;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetConnection {

    private String tag = "NetWorkConnect2";

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Set by each GET that ends without a Location header to the final address reached after
     * redirects; postJson never changes it.
     */
    public String lastUrl = null;

    public CookieStore cookieStore = null;
    /**
     * 认证的取消令牌，可为空
     */
    private AuthCancelToken cancelToken;
    private String userAgent = "Mozilla/5.0 (Linux; Android 6.0.1; Nexus 6 Build/MMB29V) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.105 Mobile Safari/537.36";

    /**
     * Assigned once in the constructor; every request makes a new call on this same client.
     */
    OkHttpClient client = null;

    /**
     * Defaults: 15-second timeouts, no cancel token, no specific Network.
     */
    public NetConnection() {

        this(null, 15, null);
    }

    public NetConnection(Network n) {

        this(null, 15, n);
    }

    /**
     * 可取消的认证，默认超时
     */
    public NetConnection(AuthCancelToken cancelToken) {

        this(cancelToken, 15, null);
    }

    /**
     * 可取消的认证，自定义超时
     *
     * @param timeout   超时时长，单位：秒
     */
    public NetConnection(AuthCancelToken cancelToken, int timeout, Network n) {
        this.cancelToken = cancelToken;

        try {
            // Create a new SSLContext for the client
            TrustManager[] trustManagers;
            TrustManager trustManager = new CertValidityTrustManager();
            trustManagers = new TrustManager[]{trustManager};

            OkHttpClient.Builder b = new OkHttpClient.Builder();


            SSLContext ctx;
            // The Network route is taken only when a Network is given and SDK_INT is at least M
            // (23); otherwise any Network passed in is ignored. In that route only the plain
            // socket factory is replaced, so TLS keeps OkHttp's defaults and
            // CertValidityTrustManager is not installed.
            if (n != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                b.socketFactory(n.getSocketFactory());
                Log.e(tag, "使用network1");
            } else {
                ctx = SSLContext.getInstance("SSL");
                ctx.init(null, trustManagers, new SecureRandom());
                // OkHttp takes the trust manager behind the factory alongside it; passing the same
                // instance keeps the two consistent.
                b.sslSocketFactory(ctx.getSocketFactory(), (X509TrustManager) trustManager);
                Log.e(tag, "不使用network1");
            }
            b.hostnameVerifier(new PlatformHostnameVerifier());


            // With redirects off for both schemes, fetchUrlWithAgent sees every Location header
            // and follows it with its own loop guard, whereas postJson receives a 3xx as a non-200
            // reply and returns an empty string.
            client = b.retryOnConnectionFailure(true).followSslRedirects(false).followRedirects(false)
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS).build();


        } catch (Exception ex) {
            // Any setup failure, such as SSLContext initialisation, is rethrown unchecked, so
            // construction either yields a client or throws.
            throw new RuntimeException(ex);
        }
    }

    /**
     * 使用默认 User-Agent 发起 GET 请求
     */
    private String fetchUrl(final String url) {
        return fetchUrlWithAgent(url, 0);
    }

    /**
     * Returns 1 if either probe page replies, after trimming and ignoring case, with exactly
     * {"result":"success"}, else 0; the second probe runs only when the first fails. When the
     * wifisdk.probe system property is set, it replaces the base address of both probes, so both
     * then reach the same host.
     */
    public int checkNetworkConnection() {
        Log.i(tag, "===isNetWorkConn===");
        int ischeck = 0;
        String response1 = fetchUrl(System.getProperty("wifisdk.probe", "http://probe1.example") + "/ping/check.html");
        if (response1 != null) {
            Log.i(tag, "response = " + response1.trim().length());
        }
        if (response1 != null
                && response1.trim().equalsIgnoreCase(
                "{\"result\":\"success\"}")) {
            Log.i(tag, "network connect success !");
            ischeck = 1;
        } else {
            String response2 = fetchUrl(System.getProperty("wifisdk.probe", "http://probe2.example") + "/ping/check.html");
            if (response2 != null
                    && response2.trim().equalsIgnoreCase(
                    "{\"result\":\"success\"}")) {
                Log.i(tag, "network connect success  !");
                ischeck = 1;
            } else {
                Log.i(tag, "network connect fail");
            }
        }
        return ischeck;
    }

    /**
     * @param url     访问的地址
     * @param agentid 1 使用 G3WLAN，其他值使用默认 User-Agent
     */
    public String fetchUrlWithAgent(final String url, int agentid) {
        // A fresh visited set gives each top-level GET its own redirect history.
        return fetchUrlWithAgent(url, agentid, new HashSet<String>());
    }

    private String fetchUrlWithAgent(final String url, int agentid, Set<String> visited) {
        String cont = null;
        // The recursion re-enters here for every redirect step, so cancellation also stops a
        // redirect chain midway.
        if (cancelToken != null && cancelToken.isCancelled()) {
            Log.e(tag, "认证被取消1");
            return cancelToken.cancelResult();
        }

        try {
            // agentid 1 sends G3WLAN as User-Agent; any other value sends the browser-like default
            // string.
            String agent = agentid == 1 ? "G3WLAN" : userAgent;

            Request request = new Request.Builder()
                    .url(url)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", agent)
                    .addHeader("Connection", "close")
                    .build();

            Response response = client.newCall(request).execute();

            if (response != null) {
                int statusCode = response.code();

                Log.e(tag, "code = " + statusCode);
                String redirectLocation = response.header("Location");
                // Follows a Location header from any status code, with the same agent. Recursion
                // stops with null when a Location repeats an address already visited.
                if (redirectLocation != null && redirectLocation.length() > 0) {
                    response.close();
                    // Relative Location values are resolved against the current request URL; for
                    // example, a Location of /b received for a page at /a/x resolves to /b on the
                    // same host.
                    HttpUrl next = response.request().url().resolve(redirectLocation);
                    // Example: A redirects to B and B redirects back to A; visited then holds A
                    // and B, A is found, and the call returns null.
                    visited.add(request.url().toString());
                    if (next == null || visited.contains(next.toString())) {
                        return null;
                    }
                    return fetchUrlWithAgent(next.toString(), agentid, visited);
                } else {
                    // Only a reply without Location is read, whatever its status, so a 404 or 500
                    // page body comes back as content.
                    this.lastUrl = url;
                    cont = response.body().string();
                    response.close();
                    return cont;
                }
            }
        } catch (IOException e) {
            Log.e(tag, "IOException = " + e.toString());
            e.printStackTrace();
        }
        // Reached only after an IOException; a cancellation that arrived while the request was
        // running turns the null result into the cancel text.
        if (cancelToken != null && cancelToken.isCancelled()) {
            Log.e(tag, "认证被取消2");
            return cancelToken.cancelResult();
        }

        return cont;
    }

    /**
     * @param url   要访问的地址
     * @param param 要发送的参数
     */
    public String postJson(final String url, String param) {
        String cont = null;
        if (cancelToken != null && cancelToken.isCancelled()) {
            Log.e(tag, "认证被取消3");
            return cancelToken.cancelResult();
        }
        try {
            Log.e(tag, "url = " + url);

            // https addresses also pass this prefix test; anything else returns null without a
            // request.
            if (url == null || !url.startsWith("http")) {
                return null;
            }
            // 按地址是否含 ?gzip 处理请求参数
            String params = CommonUtils.encode(param, url.contains("?gzip"));
            Log.e(tag, "sendDataPost params==" + params);
            String agent = userAgent;

            // The body is labelled as UTF-8 JSON whatever CommonUtils.encode produced, gzip mode
            // included.
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, params);
            Request request = new Request.Builder()
                    .post(body)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", agent)
                    .addHeader("Connection", "close")
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();

            int statusCode = response.code();

            Log.e(tag, "response code = " + statusCode);
            AppLog.info(tag, "response code:" + statusCode);
            // Any status other than 200, redirects included, gives an empty string, while a
            // transport failure gives null, so callers can tell the two apart.
            if (statusCode != 200) {
                response.close();
                cont = "";
            } else {
                String html = response.body().string();
                Log.e(tag, "html=" + html);
                response.close();

                // 按地址是否含 ?gzip 处理返回数据
                cont = CommonUtils.decode(html, url.contains("?gzip"));
            }
        } catch (IOException e) {
            Log.e(tag, "IOException = " + e.toString());
            e.printStackTrace();
            // The cancel token is rechecked only inside this catch, so a successful reply is
            // returned even if cancellation happened meanwhile.
            if (cancelToken != null && cancelToken.isCancelled()) {
                Log.e(tag, "认证被取消4");
                return cancelToken.cancelResult();
            }
        }
        return cont;
    }

    /**
     * Returns 1 when the first public home page contains one of its expected markers; otherwise it
     * tries a second site with its own markers, and returns 0 if that fails too. A reply lacking
     * every marker, or null after a failure, counts as no access.
     */
    public int checkInternetAccess() {
        String response = fetchUrl("http://www.baidu.com");

        if (response != null && (response.contains("m.baidu.com/news") || response.contains("百度") || response.contains("news.baidu.com"))) {
            return 1;
        }
        response = fetchUrl("http://www.bing.com");
        if (response != null
                && (response.contains("microsoft.com") || response
                .contains("cn.bing.com"))) {
            return 1;
        }
        return 0;
    }

}
