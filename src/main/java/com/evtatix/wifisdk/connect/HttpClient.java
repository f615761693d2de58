/*
 * Wraps one OkHttpClient for GET, JSON POST and form POST calls that return the response body as a
 * string, or null on failure. Each request loads cookies from the client's jar into its own Cookie
 * header, forces a User-Agent and "Connection: close", and stores Set-Cookie headers back into the
 * jar. OkHttp's own redirect following is off. fetchUrl follows 301, 302 and 307 by calling
 * itself, counting hops in shared instance state, and postFormWithHeaders hands a redirect to
 * getPage. Callers may ask for the Location URL instead of following it.
 */
package com.evtatix.wifisdk.connect;

import android.content.Context;
import android.net.Network;
import android.os.Build;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.tools.Log;

import java.io.IOException;
import java.net.CookieStore;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

	private String logTag = "PublicOkHttp";
    /**
     * Sent as User-Agent whenever agentMode is not 1.
     */
    private String userAgent = "Mozilla/5.0 (Linux; U; Android 4.1.1; ja-jp; T-01D Build/F0001) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	/**
	 * Counts redirects within one fetchUrl chain and is reset when the chain ends, so
	 * maxRedirects caps one chain, not the instance's lifetime total.
	 */
	private int redirectCount = 0;
	/**
	 * With 20, the 20th response in one chain that is a redirect makes fetchUrl return null, so at
	 * most 19 redirects are followed.
	 */
	private int maxRedirects = 20;// 防止死循环
	private MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

	private OkHttpClient client = null;
	/**
	 * Set only by fetchUrl when a response is not a followable redirect, so it holds the last URL
	 * of the most recent GET chain, including chains started from postFormWithHeaders through
	 * getPage. It is unchanged when a call fails or returns a Location.
	 */
	public String lastUrl = null;
	private CookieStore cookieStore = null;
    private Network network;

    Context context = null;

    public HttpClient(Context context) {
        this(context, null);
    }

    public HttpClient(Context context, Network network) {
        this.network = network;
        // context must be assigned before the builder runs, because CookieJarAdapter reads
        // owner.context in its constructor below.
        this.context = context;
        try {
            TrustManager[] trustManagers = { new CertTrustManager(this) };
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // When a Network is given on API 23 or later, sockets come from that Network and TLS
            // keeps OkHttp's default trust, so CertTrustManager is not installed. Otherwise an SSL
            // context built on CertTrustManager supplies the socket factory.
            if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.socketFactory(network.getSocketFactory());
                Log.e(logTag, "使用network2");
            } else {
                // 不使用network的Socket,使用自定义的证书校验
                SSLContext sslContext =SSLContext.getInstance("SSL");
                sslContext.init(null, trustManagers, new SecureRandom());
                SSLSocketFactory ssf = sslContext.getSocketFactory();
                builder.sslSocketFactory(ssf);
                Log.e(logTag, "不使用network2");
            }

			// Redirects are disabled so that the request methods below see 3xx responses and
			// decide themselves. All three timeouts are 10 seconds.
			client = builder
					.hostnameVerifier(new PlatformHostnameVerifier(this))//HTTPS 证书校验相关
					.retryOnConnectionFailure(true)
					.followSslRedirects(false)
                    .followRedirects(false)
					.connectTimeout(10, TimeUnit.SECONDS)
					.writeTimeout(10, TimeUnit.SECONDS)
					.readTimeout(10, TimeUnit.SECONDS).cookieJar(
                            new CookieJarAdapter(this)).build();
		} catch (Exception e) {
            // Any setup failure, including CertTrustManager's IllegalStateException, surfaces from
            // the constructor as a RuntimeException.
            throw new RuntimeException(e);
		}
	}

    /**
     * Joins name=value pairs with "; ", so cookies a=1 and b=2 give "a=1; b=2", and an empty list
     * gives "". Attributes such as path and expiry are not written.
     */
    private String buildCookieHeader(List<Cookie> cookies) {
		StringBuilder cookieHeader = new StringBuilder();// 生成自定义headers头部Cookie
		for (int i = 0, size = cookies.size(); i < size; i++) {
			if (i > 0) {
				cookieHeader.append("; ");
			}
			Cookie cookie = cookies.get(i);
			cookieHeader.append(cookie.name()).append('=').append(cookie.value());
		}
		return cookieHeader.toString();
	}

	/**
	 * Parses every Set-Cookie header against the request URL and calls the jar only when at least
	 * one cookie results.
	 */
	private void saveCookies(Headers headers, Request request) {
		if (client.cookieJar() != CookieJar.NO_COOKIES) {
			List<Cookie> cookies = Cookie.parseAll(request.url(), headers);
			if (!cookies.isEmpty()) {
				client.cookieJar().saveFromResponse(request.url(), cookies);
			}
		}
	}

    public String getPage(String url, int agentMode) {
        return fetchUrl(url, null, false, agentMode);
    }

    /**
     * Posts postData as a JSON body without following redirects. A 200 returns the body, any other
     * status including 3xx returns "", and an IOException returns null. It takes no agentMode and
     * always sends the browser User-Agent.
     */
    public String postData(String url, String postData) {
        try {
            Log.e(logTag, "url = " + url);
            AppLog.debug(logTag, "sendDataPost params==" + postData);
			Request.Builder requestBuilder = new Request.Builder();
			String realUserAgent = userAgent;
            // Built only to turn url into an HttpUrl for the cookie lookup; the request that is
            // sent is built from requestBuilder.
            Request request = new Request.Builder().url(url).build();// 加载cookies

            List<Cookie> cookies = client.cookieJar().loadForRequest(request.url());
			if (!cookies.isEmpty()) {
				requestBuilder.header("Cookie", buildCookieHeader(cookies));
			}

			request = requestBuilder.post(RequestBody.create(jsonMediaType, postData))
					.removeHeader("User-Agent")
					.addHeader("User-Agent", realUserAgent)
					.addHeader("Connection", "close").url(url).build();
			Response response = client.newCall(request).execute();
			if (response != null) {
				saveCookies(response.headers(), request);
				int statusCode = response.code();
				Log.e(logTag, "net statusCode " + statusCode);
				if (statusCode != 200) {
					response.close();
                    return "";
                }
                String data = response.body().string();
                AppLog.debug("response data:", data);
                response.close();
                return data;
            }
        } catch (IOException e) {
            Log.e(logTag, "IOException = " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    public String getPageWithHeaders(String url, Map<String, String> headers, int agentMode) {
        return fetchUrl(url, headers, false, agentMode);
    }

    /**
     * Performs a GET and follows redirects by calling itself with the new URL, re-sending the same
     * extra headers and agentMode on every hop. A URL that does not start with "http" returns null
     * before any request is made. It returns the final body, the first Location when getLocation
     * is true, or null on an IOException or when the hop limit is reached.
     */
    public String fetchUrl(String url, Map<String, String> headers, boolean getLocation, int agentMode) {
        try {
            Log.e(logTag, "url = " + url);
            AppLog.debug(logTag, "url = " + url);
			String realUserAgent;
            // agentMode 1 sends the fixed agent "G3WLAN". Any other value sends the browser
            // string.
            if (agentMode == 1) {
                realUserAgent = "G3WLAN";
			} else {
				realUserAgent = userAgent;
			}
			Request.Builder requestBuilder = new Request.Builder();
			if (url != null && url.startsWith("http")) {
                Request request = new Request.Builder().url(url).build();// 加载cookies
				List<Cookie> cookies = client.cookieJar().loadForRequest(request.url());
				if (!cookies.isEmpty()) {
					requestBuilder.header("Cookie", buildCookieHeader(cookies));
				}
			} else {
				return null;
			}
            // Extra headers are added after the Cookie header, so a caller's Cookie entry is sent
            // alongside it rather than replacing it.
            if (headers != null && headers.size() > 0) {
                Iterator iterator = headers.keySet().iterator();
                String key;
                while (iterator.hasNext()) {
                    key = (String) iterator.next();
					requestBuilder.addHeader(key, headers.get(key));
				}
			}
			// removeHeader drops any User-Agent the caller supplied, so exactly one value,
			// realUserAgent, is sent.
			Request request = requestBuilder.url(url).removeHeader("User-Agent")
					.addHeader("User-Agent", realUserAgent)
					.addHeader("Connection", "close").build();
			Response response = client.newCall(request).execute();
			if (response != null) {
				saveCookies(response.headers(), request);
				int code = response.code();
				Log.e(logTag, "code = " + code);
				AppLog.debug(logTag, "code = " + code);
				String location = response.header("Location");
				Log.e(logTag, "location = " + location);
				AppLog.debug(logTag, "location = " + location);
				// A redirect status without a non-empty Location falls through to the body branch.
				if ((code == 302 || code == 301 || code == 307) && location != null && location.length() > 0) {
                    if (!location.startsWith("http")) {
                        // A relative Location such as "/login" is passed with the current url to
                        // UrlBuilder.resolveUrl to form the next URL.
                        location = UrlBuilder.resolveUrl(location, url);
                    }
                    // The count rises before the getLocation check; every exit that ends the
                    // chain resets it.
                    redirectCount++;
                    if (getLocation) {
                        redirectCount = 0;
                        response.close();
						return location;
					}
                    if (redirectCount >= maxRedirects) {
                        redirectCount = 0;
						response.close();
                        return null;
                    }
                    response.close();
                    return fetchUrl(location, headers, getLocation, agentMode);
                } else {
                    // Reached the end of the chain.
                    // Any other status, including 303 and error codes, returns its body. lastUrl
                    // then holds the URL at the end of the redirect chain.
                    lastUrl = url;
                    redirectCount = 0;
					String html = response.body().string();
                    Log.e(logTag, "html = " + CommonUtils.formatForLog(html, false));
					response.close();
                    AppLog.debug(logTag, "html = " + html);
                    return html;
                }
            }
        } catch (IOException e) {
            // Resetting here keeps a failed hop from shrinking the next chain's budget.
            redirectCount = 0;
            Log.e(logTag, "IOException = " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    public String postForm(String url, FormBody formBody, int agentMode) {
        return postFormWithHeaders(url, formBody, null, false, agentMode);
    }

    /**
     * Posts formBody with optional extra headers. It catches every Exception, not only
     * IOException, so any failure yields null. A followable redirect is fetched again as a GET
     * through getPage, which sends neither the form nor the extra headers. With getLocation true,
     * the resolved Location is returned instead.
     */
    public String postFormWithHeaders(String url, FormBody formBody, Map<String, String> headers, boolean getLocation, int agentMode) {
        try {
            Log.e(logTag, "url = " + url);
            AppLog.debug(logTag, "url = " + url);
            AppLog.debug(logTag, "header:" + headers);
            if (url == null || !url.startsWith("http")) {
                return null;
            }

			String realUserAgent;
            if (agentMode == 1) {
                realUserAgent = "G3WLAN";
			} else {
				realUserAgent = userAgent;
			}
			Request.Builder requestBuilder = new Request.Builder();// 加载cookies
			Request request = new Request.Builder().url(url).build();

			List<Cookie> cookies = client.cookieJar().loadForRequest(request.url());
			if (!cookies.isEmpty()) {
				requestBuilder.header("Cookie", buildCookieHeader(cookies));
			}
            if (headers != null && headers.size() > 0) {
                Iterator iterator = headers.keySet().iterator();
                String key;
                while (iterator.hasNext()) {
                    key = (String) iterator.next();
					requestBuilder.addHeader(key, headers.get(key));
				}
			}
			request = requestBuilder.post(formBody).removeHeader("User-Agent")
					.addHeader("User-Agent", realUserAgent)
					.addHeader("Connection", "close").url(url).build();
			Response response = client.newCall(request).execute();
			if (response != null) {
				saveCookies(response.headers(), request);
				int code = response.code();
				AppLog.debug(logTag, "code=" + code);

				String location = response.header("Location");
				if ((code == 302 || code == 301 || code == 307) && location != null && location.length() > 0) {
                    if (!location.startsWith("http")) {
                        location = UrlBuilder.resolveUrl(location, url);
                    }
                    if (getLocation) {
                        response.close();
						return location;
					}
					response.close();
                    return getPage(location, agentMode);
                } else {
					// Any non-redirect status returns its body and, unlike fetchUrl, leaves
					// lastUrl unchanged.
					String html = response.body().string();
                    Log.e(logTag, "html = " + CommonUtils.formatForLog(html, false));
                    AppLog.debug(logTag, "html = " + html);
					response.close();
                    return html;
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "IOException = " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    public String postFormNoRedirect(String url, FormBody formBody, boolean getLocation, int agentMode) {
        return postFormWithHeaders(url, formBody, null, getLocation, agentMode);
    }

    public String getPageNoRedirect(String url, boolean getLocation, int agentMode) {
        return fetchUrl(url, null, getLocation, agentMode);
    }

    /**
     * params must not be null. Fields are added in the map's iteration order.
     */
    public FormBody toFormBody(Map<String, String> params) {
        FormBody.Builder formBody = new FormBody.Builder();
        Iterator iterator = params.keySet().iterator();
        String key;
        while (iterator.hasNext()) {
            key = (String) iterator.next();
            AppLog.debug(logTag, "key = " + key);
            formBody.add(key, params.get(key));
		}
		return formBody.build();
	}
}
