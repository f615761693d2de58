/*
 * Wraps one OkHttpClient with automatic redirects turned off, 10-second timeouts and a
 * MemoryCookieJar, so cookies carry across every call on one instance. sendDataGet follows 301,
 * 302 and 307 itself and keeps the final URL and body in url and html. sendDataPost keeps its
 * reply body in html. With a non-null Network on API 23 or later, sockets come from that Network.
 */
package com.evtatix.wifisdk.connect.operate;

import android.net.Network;
import android.os.Build;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.tools.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpSender {
	private static String TAG = OkHttpSender.class.getSimpleName();
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse(
            "application/json; charset=utf-8");
    
    public final static String JSESSIONID_PREFIX = "JSESSIONID=";
    public final static String PHPSESSID_PREFIX = "PHPSESSID=";
    
    private String pageSource = null;
    private String html = null;
    public String url = null;
    
    /** UserAgent设定 */
    private String userAgent = "Mozilla/5.0 (Linux; U; Android 4.1.1; ja-jp; T-01D Build/F0001) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
    
    private OkHttpClient client = null;
    public OkHttpSender(Network network){
    	try {
    		OkHttpClient.Builder builder = new OkHttpClient.Builder();
        	if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				builder.socketFactory(network.getSocketFactory());
				Log.e(TAG, "使用network2");
			} else {
				Log.e(TAG, "不使用network2");
			}
			// Redirects are disabled so that sendDataGet sees the 3xx codes and their Location
			// header itself.
			client = builder.retryOnConnectionFailure(true).followSslRedirects(false).followRedirects(false).connectTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).cookieJar(new MemoryCookieJar()).build();

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
    }
    
    /**
     * Adds each map entry as a form field, in the map's iteration order.
     */
    public static FormBody buildFormBody(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        for (String key : params.keySet()) {
        	AppLog.debug(TAG, "key = " + key);
            builder.add(key, params.get(key));
        }
        return builder.build();
    }
    
    public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
    
	/**
	 * get方式发送
	 * */
	public boolean sendDataGet(String url, String userAgent) {
		// Returns false only when an IOException is thrown. Any status that is not a handled
		// redirect counts as success.
		boolean isSuccess = false;
		try {
			Log.e(TAG, "sendDataGetC url = " + url);
			Request request = new Request.Builder()
		    		.url(url)
		    		.removeHeader("User-Agent")
		    		.addHeader("User-Agent", userAgent)
		    		.addHeader("Connection","close")
		    		.build();
			Response response = client.newCall(request).execute();
			if (response != null) {
				int rspCode = response.code();
				Log.e(TAG, "code = " + rspCode);
				String locationUrl = response.header("Location");
				Log.e(TAG, "location = " + locationUrl);
				// A redirect needs a non-empty Location. 303 and other 3xx codes fall to the else
				// branch, and their body is kept as the page.
				if ((rspCode == HttpURLConnection.HTTP_MOVED_PERM || rspCode == HttpURLConnection.HTTP_MOVED_TEMP || rspCode == 307) && locationUrl != null && locationUrl.length() > 0) { 		// 301,302,307跳转
					// Closed before recursing so the redirect response does not hold its
					// connection during the next hop. The recursive call's result becomes this
					// call's result.
					response.close();
					isSuccess = sendDataGet(locationUrl, userAgent);
				}else {
					// url ends up as the last URL requested in the chain, such as the target of a
					// 302, not the one first passed in.
					this.url = url;
					html = response.body().string();
					isSuccess = true;
					Log.e(TAG, "html = " + CommonUtils.formatForLog(html, false));
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException = " + e.toString());
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	/**
	 * post方式发送
	 * */
	public boolean sendDataPost(String url, FormBody formBody, String userAgent) {
		boolean isSuccess = false;
		try {
			Log.e(TAG, "sendDataPostC url = " + url);
			Request request = new Request.Builder().post(formBody)
			          .removeHeader("User-Agent")
					  .addHeader("User-Agent", userAgent)
			          .url(url)
			          .build();
			// The status code is not checked, so an error page's body also counts as success.
			// string() reads the body fully and closes it.
			html = client.newCall(request).execute().body().string();
			isSuccess = true;
			Log.e(TAG, "html = " + CommonUtils.formatForLog(html, false));
		} catch (IOException e) {
			Log.e(TAG, "IOException = " + e.toString());
			e.printStackTrace();
		}
		return isSuccess;
	}

	public String getPageSource() {
		return pageSource;
	}

	public void setPageSource(String pageSource) {
		this.pageSource = pageSource;
	}
}
