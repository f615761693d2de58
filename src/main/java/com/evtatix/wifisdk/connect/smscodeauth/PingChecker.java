/*
 * Probes a check page over the given network: an empty reply gives 2023, and a trimmed body equal
 * to {"result":"success"}, ignoring case, gives 1005. Anything else gives 1, which callers treat
 * as a portal page.
 */
package com.evtatix.wifisdk.connect.smscodeauth;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.connect.HttpClient;

public class PingChecker {

	private static final String TAG = PingChecker.class.getSimpleName();

	private HttpClient connection = null;
	private String response = null;
	private String finalUrl = null;

	
	/**
	 * PingChecker Constructor
	 * @param context
	 * @param network
	 */
	public PingChecker(Context context, Network network) {
		connection = new HttpClient(context, network);
	}
	
	/**
	 * detect the network state
	 * @return 
	 * <li>1005 已登录</li>
	 * <li>2023 服务器返回空</li>
	 * <li>1 其他情况</li>
	 */
	public int check(){
		response = null;
		finalUrl = null;
		AppLog.debug(TAG, "ping check.html");
		// The base URL comes from the wifisdk.probe system property with a built-in fallback;
		// response and finalUrl keep the body and the client's lastUrl for authenticators.
		response = connection.getPage(System.getProperty("wifisdk.probe", "http://ping.example") + "/ping/check.html", 0);
		finalUrl = connection.lastUrl;
		AppLog.debug(TAG, "ping check.html Response:" + response);
		if (TextUtils.isEmpty(response)) {
			return 2023;
		}
		String tmp = response.trim();
		if ("{\"result\":\"success\"}".equalsIgnoreCase(tmp)) {
			AppLog.debug(TAG, "alreald logined");
			return 1005;
		}
		return 1;
	}
	
	public String getResponse() {
		return response;
	}
	
	public String getFinalUrl() {
		return finalUrl;
	}

}
