/*
 * Logs in to a partner portal in two stages and can log out later from stored data.
 * connectWithAccounts first requests the ping page, follows a link found in the reply and tests
 * connectivity; if still offline it requests the ping page again without redirects, reads the
 * query string of the returned string, adds device identifiers, DES-encrypts the JSON and posts it
 * to the portal's /sdkApi/connect. When the reply holds auth_url it loads that address, tests
 * connectivity, and on success saves the portal base and the encrypted parameters, now including
 * the token, in preferences. logout reads both to post to /sdkApi/disConnect and then loads the
 * cancel_auth_url from the reply.
 */
package com.evtatix.wifisdk.connect.baimi;

import android.content.Context;
import android.net.Network;

import com.google.gson.Gson;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.common.DeviceIdentity;
import com.evtatix.wifisdk.common.JsonUtils;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 认证通道
 * 
 */
public class BaimiAuthenticator implements WifiConnectService {

	private String logTag = "PartnerWiFiAuthen";
	/**
	 * Key string for DesUtil; connectWithAccounts passes it through CommonUtils.decode first,
	 * while saveLogoutParams uses it as stored.
	 */
	private String encryptionKey = "zyn9bg0c4VdJr55Z827W9w==";
	
	/**
	 * Preference keys written by connectWithAccounts and read by logout, which also empties the
	 * parameters key after a successful cancel.
	 */
	private final String logoutParamsPrefKey = "BAIMI_LOGOUT_PARAMS";
	private final String logOutUrlPrefKey = "logOutUrl";
	/**
	 * Set to 1 after a verified login and returned by getErrorCode; starts at 0.
	 */
	private int loginState = 0;
	
	private boolean connected = false;
	
	/**
	 * Null until connectWithAccounts or logout builds it; postPayload and verifyInternetAfterLogin
	 * need it set.
	 */
	private HttpClient connector = null;
	
	private Network network;

	public BaimiAuthenticator() {
		this(null);
	}
	//constructor function
	public BaimiAuthenticator(Network network) {
		this.network = network;
	}

	private String parseRedirectUrl(String webContent) {
		String url = null;
		final String key = "id=\"link\"";
		if (webContent != null && webContent.contains(key)) {
			int start = webContent.indexOf(key);
			int quoteStart = webContent.indexOf("\"", start+key.length());
			if(quoteStart > -1){
				int quoteEnd = webContent.indexOf("\"", quoteStart+1);
				if(quoteEnd > -1){
					url = webContent.substring(quoteStart+1, quoteEnd);
				}
			}
		} else if(webContent != null && webContent.contains("TOWWW=\"")){
			final String key2 = "TOWWW=\"";
			int start = webContent.indexOf(key2);
			if(start > -1){
				int quote_end = webContent.indexOf("\"", start+key2.length());
				if(quote_end>-1){
					url = webContent.substring(start+key2.length(), quote_end);
				}
			}
		}
		return url;
	}
	
	/**
	 * 以参数 p 提交数据
	 * @param destUrl
	 * @param pthParam "p"+"=" + pth
	 * @return
	 */
	private String postPayload(String destUrl, String pthParam){
		Map<String, String> params = new HashMap<String, String>();
		params.put("p", pthParam);
		// A null or empty body becomes null, so callers only test for null.
		String result = connector.postForm(destUrl, connector.toFormBody(params), 0);
		if(result!= null && result.length() > 0){
			return result;
		}
		return null;
	}
	
	/**
	 * 退出登录参数保存
	 * @param context
	 * @param logoutParams
	 */
	private void saveLogoutParams(Context context, Map<String, String> logoutParams){
		// A null or empty map writes nothing, so any earlier saved value stays; otherwise the map
		// goes to JSON, then DES with Base64, then preferences.
		if(logoutParams != null && logoutParams.size() > 0 ){
			String logoutParam = JsonUtils.mapToJson(logoutParams);
			logoutParam = DesUtil.encryptString(logoutParam, encryptionKey);
			WiFiinPreferences.setPreferenceString(context, logoutParamsPrefKey, logoutParam);
		}
	}

	/**
	 * 根据历史记录下线
	 * @param context
	 * @return
	 */
	@Override
	public int logout(Context context) {
		// Uses the saved portal base when there is one, else a fixed default. Returns 1 only when
		// the reply parses to JSON with cancel_auth_url and loading that address gives a non-empty
		// body; every other path, including a parse exception, returns 0.
		String logoutUrl = "http://w10.portal-partner.example:80/sdkApi/disConnect";
		String savedLogoutBase = WiFiinPreferences.getPreferenceString(context, logOutUrlPrefKey);
		if(savedLogoutBase!=null && savedLogoutBase.length() > 0){
			logoutUrl = savedLogoutBase+"/sdkApi/disConnect";
		}
		
		// The stored value is already encrypted, so it is posted as p unchanged.
		String logoutParamStr = WiFiinPreferences.getPreferenceString(context, logoutParamsPrefKey);
		if(logoutParamStr != null && logoutParamStr.length() > 0) {
			Map<String, String> reqParams = new HashMap<String, String>();
			reqParams.put("p", logoutParamStr);
			// logout can run before any connect on this instance, so the client is built here when
			// missing.
			if(connector == null) connector = new HttpClient(context, network);
			String logoutResponse = connector.postForm(logoutUrl, connector.toFormBody(reqParams), 0);
			if(logoutResponse != null && logoutResponse.length() > 0){
				try{
					Gson gson = new Gson();
					Map<String, String> logoutMap = gson.fromJson(logoutResponse, new LogoutResponseToken().getType());
					if(logoutMap != null && logoutMap.size() > 0) {
						if(logoutMap.containsKey("cancel_auth_url")) {
							String cancelAuthUrl = logoutMap.get("cancel_auth_url");
							String cancelAuthResponse = connector.getPage(cancelAuthUrl, 0);
							if(cancelAuthResponse != null && cancelAuthResponse.length() > 0) {
								//清空上一次登陆参数
								WiFiinPreferences.setPreferenceString(context, logoutParamsPrefKey, "");
								return 1;
							}
						}
					}
				}catch(Exception e){
					Log.i(logTag, "解析下线数据异常:"+e.toString());
					return 0;
				}
				
			} 
		}
		return 0;
	}

	/**
	 * 认证后验证网络
	 * @param url
	 */
	private boolean verifyInternetAfterLogin(String url) {
		// The auth page's body is ignored; the result rests only on checkNetworkConnection being
		// positive.
		boolean success = false ;
		connector.getPage(url, 0);
		NetConnection netConnection = new NetConnection(network);
		int netWorkConn = netConnection.checkNetworkConnection();
		if(netWorkConn > 0) {
			Log.i(logTag, "认证后验证网络成功"); 
			success = true;
		}
		return success;
	}

	private String extractPortalUrl(String redirectUrl) {
		String patternUrl = "http[s]{0,1}:\\/\\/([\\w]+\\.)+[\\w]+[:0-9]{0,5}";
		Pattern p = Pattern.compile(patternUrl);
		Matcher m = p.matcher(redirectUrl);
		String protalUrl = null;
		if (m.find()) {
			protalUrl = m.group();
		}
		if (protalUrl == null) {
			return null;
		} else {
			return protalUrl;
		}
	}
	
	/**
	 * Splits what follows the first "?" on "&" and each pair on its first "=", so "x?a=1&b=c=d&e"
	 * gives a=1, b=c=d and e="". Values are not URL-decoded and a repeated key keeps its last
	 * value; returns null without a "?" or with nothing after it.
	 */
	private Map<String, String> parseQueryParams(String accessUrl) {
		if(accessUrl != null && accessUrl.length() > 0){
			int index = accessUrl.indexOf("?");
			if(index != -1){
				String paramsStr = accessUrl.substring(index+1, accessUrl.length());
				if(paramsStr != null && paramsStr.length() > 0){
					String[] paramsArr = paramsStr.split("&");
					if(paramsArr != null && paramsArr.length > 0){
						Map<String, String> params = new HashMap<String, String>();
						for(String str : paramsArr){
							String[] kv = str.split("=", 2);
							params.put(kv[0], kv.length > 1 ? kv[1] : "");
						}
						if(params != null && params.size() > 0){
							return params;
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public int getErrorCode() {
		return loginState;
	}

	/**
	 * Returns 1005 when online at any of the three checks, 2053 on cancellation, 2021 after
	 * opening a browser when the no-redirect reply has no query string, 2040 when encryption
	 * yields null, 2039 when the connect reply lacks auth_url or parses empty, and 2022 when the
	 * final test fails or any exception is thrown.
	 */
	@Override
	public int connectWithAccounts(Context context, String ssid, List<ClientAccount> accounts, AuthCancelToken cancelToken) {
		int errorCode = 0;
		// A new client for each attempt; logout reuses it when one exists.
		this.connector = new HttpClient(context, network);
		try {
			if(cancelToken != null && cancelToken.isCancelled()) {
				Log.e(logTag, "认证被取消1");
				errorCode = 2053;
				return errorCode;
			}
			//直接访问ping页面智能判定是否有网
			final String ping_url = System.getProperty("wifisdk.probe", "http://ping.sdkvendor.example") + "/ping/check.html"; 
			String content = connector.getPage(ping_url, 0);
			// A null or empty ping reply does not stop the flow; parseRedirectUrl then returns
			// null and the link step is skipped.
			if(content != null && content.length() > 0) {
				if(content.trim().equalsIgnoreCase("{\"result\":\"success\"}")) {
					errorCode = 1005;
					return errorCode;
				}
			}
			if(cancelToken != null && cancelToken.isCancelled()) {
				Log.e(logTag, "认证被取消2");
				errorCode = 2053;
				return errorCode;
			}
			String redirectUrl = parseRedirectUrl(content);
			Log.i(logTag, "login url="+redirectUrl);
			// The link page's body is ignored; the connectivity test below decides whether it
			// worked.
			if(redirectUrl != null && redirectUrl.startsWith("http")) {
				connector.getPage(redirectUrl, 0);
			} 
			
			//登陆之后的网络连接验证
			NetConnection netConnection = new NetConnection(network);
			int netWorkConn = netConnection.checkNetworkConnection();
			Log.i(logTag, "netWorkConn="+netWorkConn); 
			if(netWorkConn > 0) {
				Log.i(logTag, "认证后验证网络成功");
				errorCode = 1005;
				return errorCode;
			}
			
			if(cancelToken != null && cancelToken.isCancelled()) {
				Log.e(logTag, "认证被取消2.5");
				errorCode = 2053;
				return errorCode;
			}
			
			//第一次协议跳转认证
			String firstResponse = fetchPingPage(context);
			if(firstResponse != null && firstResponse.length() > 0){
				if(firstResponse.trim().equalsIgnoreCase("{\"result\":\"success\"}")) 
				{
					errorCode = 1005;
					return errorCode;
				}
			} 
			
			// A null reply also gives null params, which leads to the browser branch and 2021.
			Map<String, String> reqParams = parseQueryParams(firstResponse);
			String loginUrl = null;
			if(reqParams != null){
				loginUrl = extractPortalUrl(firstResponse);
				if(loginUrl != null && loginUrl.length() > 0){
					Log.i(logTag, "loginUrl"+CommonUtils.encode(loginUrl, false));
				} else {
					loginUrl = "http://01.portal-partner.example";
				}
				// The device identifiers join the portal's parameters before encryption, so they
				// are sent and are later saved for logout.
				reqParams.put("imei", DeviceIdentity.getImei(context));
				reqParams.put("imsi", DeviceIdentity.getImsi(context));
				
				String jsonToken = JsonUtils.mapToJson(reqParams);
				String authToken = DesUtil.encryptString(jsonToken, CommonUtils.decode(encryptionKey, false));
				if(authToken != null){
					String connectResponse = null; 
					String tmpConnectResponse = postPayload(loginUrl+"/sdkApi/connect", authToken);
					if(tmpConnectResponse != null && tmpConnectResponse.contains("auth_url")){
						connectResponse = tmpConnectResponse;
						// The portal base is stored only once a reply containing auth_url arrives;
						// logout appends /sdkApi/disConnect to it.
						WiFiinPreferences.setPreferenceString(context, this.logOutUrlPrefKey, loginUrl);
					} else {
						connectResponse = null;
					}
					
					if(connectResponse != null && connectResponse.contains("auth_url")){
						Gson gson = new Gson();
						Map<String, String> tokenMap = gson.fromJson(connectResponse, new ConnectResponseToken().getType());
							if(tokenMap != null && tokenMap.size() > 0) {
								if(tokenMap.containsKey("auth_url")) {
									// The reply's token joins reqParams so the saved logout
									// parameters carry it.
									reqParams.put("token", tokenMap.get("token"));
									String authUrl = tokenMap.get("auth_url");
									
									if(cancelToken != null && cancelToken.isCancelled()) {
										Log.e(logTag, "认证被取消3");
										errorCode = 2053;
										return errorCode;
									}
									
									// loginState and the logout parameters are saved only after
									// connectivity is confirmed; a failed test returns 2022 and
									// saves nothing.
									if(verifyInternetAfterLogin(authUrl)){
										loginState = 1;
										saveLogoutParams(context, reqParams);
										return 1005;
									} else {
										return 2022;
									}
								}
							}
							return 2039;
					} else {
						return 2039;
					}
				} else {
					return 2040;
				}
			} else {
				// With no query string, the no-redirect reply goes to the browser helper.
				CommonUtils.openBrowser(context, firstResponse, ssid, "browser");
				return 2021;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = 2022;
		}
		return errorCode;
	}

	/**
	 * Same ping address as the first request, but fetched through getPageNoRedirect with true and
	 * 0.
	 */
	private String fetchPingPage(Context context) {
		return connector.getPageNoRedirect(System.getProperty("wifisdk.probe", "http://ping.sdkvendor.example") + "/ping/check.html", true, 0);
	}

	@Override
	public boolean isBusinessCanceled() {
		// Always false; cancellation reaches this class only through the token.
		return false;
	}

	@Override
	public int getAccountId() {
		return 0;
	}

}
