/*
 * Logs a device onto a captive portal and off again by building GET URLs from device fields plus
 * the portal's own query string. connectWithAccounts fetches a probe page without following
 * redirects. When the reply is a redirect on one of two known portal hosts, it saves the host
 * choice and the redirect's query part in preferences, calls that host's do_online endpoint, then
 * polls for internet access. logout reads both saved values back to call the matching do_offline
 * endpoint, so it depends on an earlier connect having stored the query part.
 */
package com.evtatix.wifisdk.connect.jinanlu;

import android.content.Context;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.common.DeviceIdentity;
import com.evtatix.wifisdk.common.UserIdProvider;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.WifiConnectService;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JinanluAuthenticator implements WifiConnectService{
	private String tag="YiWifiAuthentication";
	private static final String PORTAL_PARAM_KEY="YIWIFI_PORTALPARAM";
	String wayPrefKey="jinanlu_way";
	
	/**
	 * Built in the constructor with the given network, which is null when the one-argument
	 * constructor is used.
	 */
	private HttpClient client=null;
	/**
	 * Also handed to NetConnection for the access checks after login.
	 */
	private Network network;
	public JinanluAuthenticator(Context context) {
		this(context,null);
	}
	public JinanluAuthenticator(Context context,Network network) {
		client=new HttpClient(context,network);
		this.network=network;
	}
	/**
	 * Holds the fields that login and logout share. Both callers add "sign" and then loop over the
	 * map, so the query order follows HashMap iteration, not the order of these put calls.
	 */
	private Map<String,String> buildParams(Context context){
		Map<String, String> params=new HashMap<String,String>();
		params.put("partneruserid",String.valueOf(UserIdProvider.getUserId(context)));
		params.put("partnerkey","YOUR_PARTNER_KEY");
		params.put("source", "jinanlu");
		params.put("stype", "android");
		params.put("idfa", "");
		params.put("mac", getMacAddress(context));
		params.put("ip", DeviceIdentity.getIpAddress(context));
		return params;
	}
	/**
	 * Walks the context, WifiManager and connection info in turn, keeping the fixed placeholder
	 * when any of them, or the address itself, is null.
	 */
	private static String getMacAddress(Context context) {
		String macAddress = "00:00:00:00:00:00";
		if (context != null){
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null){
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null){
					String address = wifiInfo.getMacAddress();
					if (address != null){
						macAddress = address;
					}
				}
			}
		}

		return macAddress;
	}
	@Override
	public int getErrorCode() {
		return 0;
	}

	@Override
	public int logout(Context context) {
		int res=0;
		String logoutUrl="http://m.hotspot-portal.example/login/do_offline?";
		// The value connectWithAccounts saved: "su" selects the m. host and "tai" the dx. host,
		// while null or any other value keeps the m. host set above.
		String way=WiFiinPreferences.getPreferenceString(context, wayPrefKey);
		if(way!=null){
			if(way.equalsIgnoreCase("su")){
				logoutUrl="http://m.hotspot-portal.example/login/do_offline?";
			}else if(way.equalsIgnoreCase("tai")){
				logoutUrl="http://dx.hotspot-portal.example/login/do_offline?";
			}
		}
		String portalParam=WiFiinPreferences.getPreferenceString(context, PORTAL_PARAM_KEY);
		Map<String,String> params=new HashMap<String,String>();
		params=buildParams(context);
		params.put("sign", "off");
		// Each pair is appended as key=value& with no encoding, so the trailing & joins straight
		// onto the saved portal query.
		for(String pKey:params.keySet()){
			String pValue=params.get(pKey).toString();
			String pKeyValue=pKey+"="+pValue+"&";
			logoutUrl+=pKeyValue;
		}
		// Lowercased in the same way as at login, so both calls send the portal query in the same
		// form.
		logoutUrl+=portalParam.toLowerCase();
		
		AppLog.debug(tag, "logoutUrl:"+logoutUrl);
		
		
		String offlineRes=client.getPageNoRedirect(logoutUrl, true, 0);
		AppLog.debug(tag, "下线返回的数据"+offlineRes);
		// res is never changed here, so the offline reply is only logged and the result is 0
		// whatever the portal returns.
		return res;
	}

	@Override
	public int connectWithAccounts(Context context, String ssid,
			List<ClientAccount> accounts, AuthCancelToken authCancelToken) {
		int res=0;
		// The cancel token is checked here and again once the probe request has returned.
		if(authCancelToken != null && authCancelToken.isCancelled()){ 
			res = 2053;
			Log.e(tag,"认证被取消1");
		}else{
			String baiduUrl="http://www.baidu.com";
			String loginUrl="http://m.hotspot-portal.example/login/do_online?";
			String baidu302Body=client.getPageNoRedirect(baiduUrl, true, 0);
			AppLog.debug(tag, "请求百度的返回值:"+baidu302Body);
			if(authCancelToken != null && authCancelToken.isCancelled()){ 
				res = 2053;
				Log.e(tag,"认证被取消2");
			}else if(baidu302Body!=null && baidu302Body.length()>0){
				// Any of these markers means the probe reached the real page rather than a portal,
				// so access already exists and the method returns 1005 without logging in.
				if(baidu302Body.contains("m.baidu.com") || baidu302Body.contains("m.baidu.com/news") || baidu302Body.contains("百度") || baidu302Body.contains("news.baidu.com")){
					res=1005;
				}else{
					// A body that starts with "http" is taken as the redirect target. For example,
					// a dx. host URL ending in "?ac=X1" stores "tai" and the portal query "ac=X1",
					// and the login URL then ends with "ac=x1".
					if(baidu302Body.startsWith("http")){
						//获得登录302地址
						int parmIndex=baidu302Body.indexOf("?");
						if(parmIndex>=0){
							if(baidu302Body.contains("m.hotspot-portal.example")){
								loginUrl="http://m.hotspot-portal.example/login/do_online?";
								WiFiinPreferences.setPreferenceString(context, wayPrefKey, "su");
								
							}else if(baidu302Body.contains("dx.hotspot-portal.example")){
								loginUrl="http://dx.hotspot-portal.example/login/do_online?";
								WiFiinPreferences.setPreferenceString(context, wayPrefKey, "tai");
								
							}else{
								// An unknown portal host is opened in the browser and the method
								// returns 2023 at once, skipping the preference saves below.
								CommonUtils.openBrowser(context, baidu302Body, ssid, "browser");
								return 2023;
							}
							String portalParam= baidu302Body.substring(parmIndex+1,baidu302Body.length());
							
							// Saved so that logout can rebuild the same portal query later.
							WiFiinPreferences.setPreferenceString(context, PORTAL_PARAM_KEY, portalParam);
							
							AppLog.debug(tag, "获得的portal参数:"+portalParam);
							Map<String,String> params=new HashMap<String,String>();
							params=buildParams(context);
							params.put("sign", "on");
							// Sent empty, because this method never reads the accounts list.
							params.put("account", "");
							params.put("password", "");
							
							for(String pKey:params.keySet()){
								String pValue=params.get(pKey).toString();
								String pKeyValue=pKey+"="+pValue+"&";
								loginUrl+=pKeyValue;
							}
							loginUrl+=portalParam.toLowerCase();
							AppLog.debug(tag,"loginUrl："+loginUrl);
							
							String xdResult=client.getPageNoRedirect(loginUrl, true, 0);
							AppLog.debug(tag, "上线返回参数:"+xdResult);
							NetConnection nc = new NetConnection(network);
							// fails unless one of the network checks succeeds
							res=2022;
							for(int i=0;i<2;i++){
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									// Restores the interrupt flag and stops polling, which leaves
									// res at 2022.
									Thread.currentThread().interrupt();
									break;
								}
								int r=nc.checkInternetAccess();
								AppLog.info(tag, "第"+i+"次认证返回数据:"+r);
								if(r>0){
									res=1005;
									AppLog.info(tag, i+"次认证后验证网络成功");
									break;
								}
							}
						}else{
							res=2023;
						}
					}else{
						res=2023;
					}
				}
				
			}else{
				// Reached when the probe reply is null or empty.
				res=2023;
			}
			
		}
		return res;
	}

	@Override
	public boolean isBusinessCanceled() {
		return false;
	}

	@Override
	public int getAccountId() {
		return 0;
	}
	
}
