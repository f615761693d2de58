/*
 * Declares, without implementation, a hotspot connect client: integer-returning connect, auth,
 * SMS-code and logout calls taking an Android Context, plus cancel, a state notice, and an unknown
 * page shared by setUnknownPage and getUnknownPage.
 */
package com.evtatix.wifisdk.connect;

import android.content.Context;

/**
 * 热点链接客户端
 * 
 */
public interface WifiConnectClient {

	public boolean cancel();

	/**
	 * The page kept by setUnknownPage, one that was not the portal.
	 */
	public String getUnknownPage();

	public int connect(Context context, String page, String url);

	public int connect(Context context, String page, String url, AuthCancelToken cancelToken);

	public void setUnknownPage(String page);

	public int connectWithAuth(Context context, String ssid, String phone, String page,
                               String url, AuthCancelToken cancelToken);

	public int logout(Context context);

	public int connectWithFlag(Context context, String phone, String smsCode, boolean flag);

	public void notifyState(Context context, String ssid);
}
