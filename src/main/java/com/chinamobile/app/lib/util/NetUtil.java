/*
 * Network helpers built on Apache HttpClient and the Android ConnectivityManager. Most HTTP
 * methods build "url?query" from name/value pairs encoded as UTF-8 form data and run the request
 * on a new DefaultHttpClient. They decode the body as UTF-8 and log the status code. They swallow
 * every exception and print a stack trace only when Constants.DEBUG is set. On failure the string
 * methods return null (postFormWithCookies returns ""), and getStatusCode returns -1. The Context
 * methods report whether Wi-Fi, mobile or any network is connected, and resolveFinalUrl reports
 * the URL that a GET ends at after redirects.
 */
package com.chinamobile.app.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.chinamobile.app.lib.logic.DebugLog;
import com.chinamobile.app.lib.inter.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 功能：网络状态监控工具类(HTTP)
 */
public final class NetUtil {
	// 状态标签
	private static String TAG = "CMCC.NetUtil";

	private static String getWithSessionCookie(String strUrl, LinkedList<BasicNameValuePair> params, String sessionId) {
		String strResult = null;
		// An empty params list still appends "?". Pairs ("a","1") and ("b","x y") give
		// "?a=1&b=x+y".
		String target = strUrl + "?" + URLEncodedUtils.format(params, "UTF-8");
		try {
			HttpGet httpGet = new HttpGet(target);
			// The session id goes into the Cookie header unencoded; a null id yields
			// "PLAY_SESSION=null".
			httpGet.setHeader("Cookie", "PLAY_SESSION=" + sessionId);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Each call uses a new client, so no cookies or connections carry over from earlier
			// calls.
			HttpResponse httpResponse = httpClient.execute(httpGet);
			strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			Log.i(TAG, "resCode = " + httpResponse.getStatusLine().getStatusCode());

		} catch (ClientProtocolException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (IOException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (AndroidRuntimeException e) { // 需要读取的IO流出错
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}
		// Stays null if the request or the body read failed.
		return strResult;
	}

	/*
	 * 发送请求到服务器，并带有参数值 Post方法
	 */
    private static String postFormWithCookies(String strUrl, LinkedList<BasicNameValuePair> params) {
		// Starts as "" rather than null, so callers get an empty string on failure.
		String strResult = "";
		// 建立HttpClient对象
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// 建立HttpPost对象
			HttpPost httpPost = new HttpPost(strUrl);

			// Encoding the form parameters as utf-8 is what can throw
			// UnsupportedEncodingException.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "utf-8"); // 设置参数
			httpPost.setEntity(entity); // 加入参数
			// Sends the header in a form such as "zh-CN". When the default locale has no country,
			// the value ends in "-".
			httpPost.setHeader("Accept-Language",
					Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry()); // 设置语言环境

			HttpResponse httpResponse = httpClient.execute(httpPost);
			strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8"); // 取得服务器端的返回结果

			Log.i(TAG, "resCode = " + httpResponse.getStatusLine().getStatusCode()); // 获取返回码

			// 获取本次连接的Cookie
			List<Cookie> cookies = httpClient.getCookieStore().getCookies();
			if (!cookies.isEmpty()) {
				for (int i = 0; i < cookies.size(); i++) {
					Cookie cookie = cookies.get(i);
					String cookieName = cookie.getName();
					// For each cookie named PLAY_SESSION, ";" and its value are appended to the
					// body. A body of "ok" with a cookie value of "abc" returns "ok;abc".
					if (cookieName.equals("PLAY_SESSION")) {
						String cookieValue = cookie.getValue();
						strResult += ";" + cookieValue;
					}

					// Logs every cookie, not only PLAY_SESSION, with its value.
					Log.i(TAG, cookies.get(i).getName() + "=" + cookies.get(i).getValue()); // 打印出cookie
				}
			} else {
				Log.i(TAG, "-------Cookie NONE---------");
			}

		} catch (UnsupportedEncodingException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (ClientProtocolException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (IOException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (AndroidRuntimeException e) { // 需要读取的IO流出错
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}

		return strResult;
	}

	private static String getWithParams(String strUrl, LinkedList<BasicNameValuePair> params) {
		String strResult = null;
		// Builds the query the same way as getWithSessionCookie, but sends no Cookie header.
		String target = strUrl + "?" + URLEncodedUtils.format(params, "UTF-8");
		try {
			HttpGet httpGet = new HttpGet(target);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpGet);
			strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			Log.i(TAG, "resCode = " + httpResponse.getStatusLine().getStatusCode());

		} catch (ClientProtocolException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (IOException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (AndroidRuntimeException e) { // 需要读取的IO流出错
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}
		return strResult;
	}

	/**
	 * 获取服务器信息
	 *
	 * @param strUrl
	 * @param params
	 * @return
	 */
	public static String getStringWithTimeout(String strUrl, LinkedList<BasicNameValuePair> params) {

		// 初始化一个工厂类对象
		final BasicHttpParams httpParameters = new BasicHttpParams();

		// 获取工厂对象
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);// 设置5秒超时
		// setSoTimeout is the read timeout, so connecting and waiting for data are each limited to
		// 5000 ms.
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		String strResult = null;
		String target = strUrl + "?" + URLEncodedUtils.format(params, "UTF-8");
		try {
			HttpGet httpGet = new HttpGet(target);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			Log.i(TAG, "resCode = " + httpResponse.getStatusLine().getStatusCode());

		} catch (ClientProtocolException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (IOException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (AndroidRuntimeException e) { // 需要读取的IO流出错
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} finally {
			// Shutting down the connection manager releases the client's connections. It runs
			// after the body has been read or after a failure.
			httpClient.getConnectionManager().shutdown();
		}

		return strResult;
	}

	/**
	 * 获取服务器状态码
	 *
	 * @param strUrl
	 * @param params
	 * @return
	 */
	public static int getStatusCode(String strUrl, LinkedList<BasicNameValuePair> params) {

		// 初始化一个工厂类对象
		final BasicHttpParams httpParameters = new BasicHttpParams();

		// 获取工厂对象
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);// 设置5秒超时
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		// -1 means no status was obtained, because the request or the body read threw.
		int iResult = -1;
		String target = strUrl + "?" + URLEncodedUtils.format(params, "UTF-8");
		try {
			HttpGet httpGet = new HttpGet(target);
			// The body is read and discarded so the entity is fully consumed before the status is
			// taken and the manager is shut down.
			HttpResponse httpResponse = httpClient.execute(httpGet);
			// 获取服务器信息
			EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			// 获取状态码
			iResult = httpResponse.getStatusLine().getStatusCode();
			Log.i(TAG, "resCode = " + httpResponse.getStatusLine().getStatusCode());

		} catch (ClientProtocolException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (IOException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (AndroidRuntimeException e) { // 需要读取的IO流出错
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return iResult;
	}

	/**
	 * 是否存在已连接的网络
	 *
	 * @param applicationContext
	 * @return
	 */
	private static boolean isNetworkConnected(Context applicationContext) {
		// Returns true as soon as any network reports CONNECTED. It returns false when the manager
		// or the info array is null, or when none is connected.
		boolean isConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo netWorkInfo[] = connectivityManager.getAllNetworkInfo(); // 获取网络连接信息
			if (netWorkInfo != null) { // 判断是否能连接
				for (int i = 0; i < netWorkInfo.length; i++) {
					if (netWorkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						isConnected = true;
						break;
					}
				}
			}
		}

		return isConnected;
	}

	/**
	 * 获取网络类别
	 *
	 * @param context
	 * @return
	 */
	public static int getNetworkType(Context context) {
		// Wi-Fi is checked first, so with both Wi-Fi and mobile connected the result is 1. Mobile
		// alone gives 2, and neither gives -1.
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		final NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		int iResult;
		if ((null != wifiInfo) && (NetworkInfo.State.CONNECTED == wifiInfo.getState())) {
			DebugLog.info(TAG, "Current net type:  WIFI.");
			iResult = 1;
		} else if ((null != mobileInfo) && (NetworkInfo.State.CONNECTED == mobileInfo.getState())) {
			DebugLog.info(TAG, "Current net type:  MOBILE.");
			iResult = 2;
		} else {
			Log.e(TAG, "Current net type:  NONE.");
			iResult = -1;
		}

		return iResult;
	}

	// 拼接地址后缀后发起GET请求
	private static String getByUrlSuffix(String strUrl, String urlSuffix) {
		String strResult = null;
		try {
			// The suffix is appended raw, without encoding, so the caller supplies any "?" and
			// escaping.
			HttpGet httpGet = new HttpGet(strUrl + urlSuffix);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpGet);
			strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			Log.i(TAG, "resCode = " + httpResponse.getStatusLine().getStatusCode());

		} catch (ClientProtocolException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (IOException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (AndroidRuntimeException e) { // 需要读取的IO流出错
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}

		return strResult;
	}

	private static boolean isWifiConnected(Context context) {
		try {
			// A null context or application context gives false, and so does any exception while
			// querying networks.
			if (context != null && context.getApplicationContext() != null) {
				NetworkInfo[] aobjNetworkInfo = ((ConnectivityManager) context.getApplicationContext()
						.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
				if (aobjNetworkInfo != null) {
					for (NetworkInfo obj2 : aobjNetworkInfo) {
						// Returns true only for a network of Wi-Fi type that is connected; other
						// connected types are skipped.
						if ((obj2.getType() == ConnectivityManager.TYPE_WIFI) && obj2.isConnected()) {
							return true;
						}
					}
					return false;
				}
			}
		} catch (Exception exp) {

		}

		return false;
	}

	// 获取网络文本
	public static String fetchContent(String strUrl) {
		String strResult = null;
		// The client is created outside the try block so that the finally block can always shut it
		// down.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(strUrl);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			Log.i(TAG, "resCode = " + httpResponse.getStatusLine().getStatusCode());

		} catch (ClientProtocolException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (IOException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (AndroidRuntimeException e) { // 需要读取的IO流出错
			if (Constants.DEBUG)
				e.printStackTrace();
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return strResult;
	}

    /**
     * Works like fetchContent, but this method does not shut down its client's connection manager.
     */
    private static String fetchBody(String strUrl) {
        String strResult = null;
        try {
            HttpGet httpGet = new HttpGet(strUrl);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
            Log.i(TAG, "resCode = " + httpResponse.getStatusLine().getStatusCode());
        } catch (ClientProtocolException e) {
            if (Constants.DEBUG)
                e.printStackTrace();
        } catch (IOException e) {
            if (Constants.DEBUG)
                e.printStackTrace();
        } catch (AndroidRuntimeException e) { // 需要读取的IO流出错
            if (Constants.DEBUG)
                e.printStackTrace();
        } catch (Exception e) {
            if (Constants.DEBUG)
                e.printStackTrace();
        }

        return strResult;
    }

	/**
	 * 解析最终重定向地址
	 *
	 * @param oldUrl
	 * @return
	 */
	public static String resolveFinalUrl(String oldUrl) {
		// 初始化一个工厂类对象
		final BasicHttpParams httpParameters = new BasicHttpParams();

		// 获取工厂对象
		HttpConnectionParams.setConnectionTimeout(httpParameters, 6000);// 设置超时
		// Both the connect and read timeouts are 6000 ms here.
		HttpConnectionParams.setSoTimeout(httpParameters, 6000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		// 构造HTTPContext，获取重定向URL
		HttpContext localContext = new BasicHttpContext();

		// 开始读取服务器信息
		HttpGet httpget = new HttpGet(oldUrl);
		try {
			HttpResponse response = httpClient.execute(httpget, localContext);
			@SuppressWarnings("unused")
			int iCode = response.getStatusLine().getStatusCode();

			HttpHost host = (HttpHost) localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			HttpUriRequest reqReal = (HttpUriRequest) localContext.getAttribute(ExecutionContext.HTTP_REQUEST);
			@SuppressWarnings("unused")
			HttpEntity realEn = response.getEntity();
			// The URI of that final request, prefixed with its target host when relative. Because
			// of the finally block below, the connection manager is shut down even on this return.
			return reqReal.getURI().isAbsolute() ? reqReal.getURI().toASCIIString()
					: host.toURI() + reqReal.getURI().toASCIIString();

		} catch (Exception exp) {
			// Any failure, including a missing context attribute, ends with null being returned.
			if (Constants.DEBUG) {
				exp.printStackTrace();
			}
		} finally {
			// 关闭资源占用
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

	private static void buildSampleParams(){
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("param1", "Post方法"));
		params.add(new BasicNameValuePair("param2", "第二个参数"));

		LinkedList<BasicNameValuePair> params2 = new LinkedList<BasicNameValuePair>();
		params2.add(new BasicNameValuePair("param1", "中国"));
		params2.add(new BasicNameValuePair("param2", "value2"));
	}
}
