/*
 * Logs the device into a captive portal through a vendor API, and logs it out again, as a
 * WifiConnectService. connectWithAccounts probes a check page with an Identity header. A JSON
 * success body means the device is already online; any other text is treated as the portal URL.
 * authenticateUrl parses that URL's query and posts a JSON body built by buildParams back to it.
 * After login the response's "disconnect" value is saved in preferences, and logout reads it back
 * and posts to it the same way.
 */
package com.evtatix.wifisdk.connect.wutong;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.DeviceIdentity;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.common.UserIdProvider;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.WifiConnectService;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WutongConnection implements WifiConnectService {
	private static final String TAG = WutongConnection.class.getSimpleName();
	private HttpClient portal = null;
	/**
	 * Body of the most recent POST made by authenticateUrl. Each call overwrites it;
	 * connectWithAccounts parses it for the disconnect URL and logout checks it for null.
	 */
	private String authResponse;
	//save logout key of login success response to WiFiinPreferences, used for logout
	private String logoutKey="WUTONG_LOGOUTKEY";
	private Network network;
	// 合作商公钥
	private String partnerKey="YOUR_PARTNER_KEY";

	public WutongConnection(Context ctx) {
		this(ctx, null);
	}

	public WutongConnection(Context ctx, Network network) {
		portal = new HttpClient(ctx,network);
		this.network = network;
	}

	@Override
	public int getErrorCode() {
		// This connection tracks no error or account id, so both getters report 0.
		return 0;
	}

	@Override
	public int getAccountId() {
		return 0;
	}

	@Override
	public int connectWithAccounts(Context ctx, String ssid, List<ClientAccount> clients, AuthCancelToken cancelToken) {
		int authResultCode = 2053;

		//如果取消了登录，返回取消标记
		if (cancelToken != null && cancelToken.isCancelled()) {
			Log.e(TAG, "认证被取消1");
			authResultCode = 2053;
			return authResultCode;
		}

		//得到 网关地址，或者推送的广告地址
		Map<String, String> postHeaders = new HashMap<String, String>();
		postHeaders.put("Identity", "vendorapp");
		// The probe base comes from the wifisdk.probe system property, with a default. A null or
		// empty reply ends the attempt with 2023 in the else branch below.
		String retText = portal.fetchUrl(System.getProperty("wifisdk.probe", "http://ping.vendor.example") + "/ping/check.html", postHeaders, true,0);
		AppLog.debug(TAG, "request check.html:" + retText);
		if(retText != null && retText.length() > 0) {
			// The match is exact after trimming, ignoring case. Any other body continues to login
			// and is used as the portal URL.
			if(retText.trim().equalsIgnoreCase("{\"result\":\"success\"}")) {
				AppLog.debug(TAG, "already Logined");
				authResultCode = 1005;
				return authResultCode;
			}
		}
		else {
			return 2023;
		}

		AppLog.debug(TAG, "get 302 value:" + retText);
		//解析广告地址
		if(TextUtils.isEmpty(retText))
		{
			authResultCode = 2023;
			return authResultCode;
		}

		//再次确认取消登录
		if (cancelToken != null && cancelToken.isCancelled()) {
			Log.e(TAG, "认证被取消2");
			authResultCode = 2053;
			return authResultCode;
		}
		// retText is passed as the portal URL; statusNames[0] only labels the log lines.
		authResultCode=authenticateUrl(ctx,retText,statusNames[0]);
		// authenticateUrl returns 1 whenever the URL had a '?' and a POST was sent, whatever the
		// reply. The network check below is what decides 1005 or 2024.
		if(authResultCode==1){//认证成功，准备保存logout key;
			String logoutUrl;
			try {
				// A body that is not JSON, or that lacks "disconnect", throws JSONException. The
				// exception is swallowed, so any URL saved earlier stays in place.
				JSONObject res=new JSONObject(authResponse);
				logoutUrl=res.getString("disconnect");
				if(logoutUrl!=null){
					WiFiinPreferences.setPreferenceString(ctx, logoutKey, logoutUrl);
				}
			} catch (JSONException e) {
			}
			
			if(new NetConnection(network).checkNetworkConnection()>0){//连接外网成功
				AppLog.debug(TAG, "check network success after login");
				authResultCode=1005;
			}
			else{
				authResultCode=2024;
			}
		}
		return authResultCode;
	}

    @Override
    public boolean isBusinessCanceled() {
        return false;
    }

	@Override
	public int logout(Context ctx) {
		// Reads the URL saved by a successful connectWithAccounts; an empty value skips the
		// request.
		String logoutUrl=WiFiinPreferences.getPreferenceString(ctx, logoutKey);
		AppLog.debug(TAG, "local saved url"+logoutUrl);
		int logoutCode=2047;
		if(!TextUtils.isEmpty(logoutUrl)){
			logoutCode=authenticateUrl(ctx,logoutUrl,statusNames[1]);
		}
		else{
			logoutCode=2047;
		}
		//根据注销网站返回来的值，判断注销结果
		if(logoutCode==1){
			if(authResponse!=null){
				logoutCode=1006;
			}
			else{
				logoutCode=2052;
			}
		}
		else{
			logoutCode=2047;
		}
		return logoutCode;
	}
	
	/**
	 * 0 登陆网页 / 1 注销网页
	 */
	private String[] statusNames={"online","offline"};
	/**
	 * 登陆或注销网页
	 * @param ctx
	 * @return
	 */
	private int authenticateUrl(Context ctx,String authUrl,String type){
		int errorCode=2023;
		AppLog.debug(TAG, type+" url："+authUrl);
		// Only URLs with a query string are handled; without '?' nothing is sent and 2023 is
		// returned.
		int delimiter = authUrl.indexOf("?");
		if (delimiter >= 0 && delimiter < authUrl.length()) {//解析url中对应的参数的值，用来模拟同步登陆
			String baseUrl = authUrl.substring(0, delimiter);
			Map<String, String> urlArgs = UrlBuilder.parseParams(authUrl);
			AppLog.debug(TAG, type+" params："+urlArgs.toString());
			if (urlArgs != null && urlArgs.size() >= 0) {
				Map<String, String> postParams = buildParams(ctx, urlArgs);
				AppLog.debug(TAG, "url:"+baseUrl);
				String jsonString=JsonUtils.mapToJson(postParams);
				// The POST goes to the full URL, query included; baseUrl is only logged.
				authResponse=portal.postData(authUrl, jsonString);
				errorCode=1;
				AppLog.debug(TAG,type+" auth res："+authResponse);
			}
		}
		return errorCode;
	}
	
	
	/**
	 * 构造POST参数
	 * 
	 * @param ctx
	 * @param args
	 * @return
	 */
	private Map<String, String> buildParams(Context ctx,
			Map<String, String> args) {
		// Fixed fields are set first. Then hwid, mac and ip are copied only if the portal query
		// has them; none of these keys overlaps a fixed field.
		Map<String, String> postParams = new HashMap<String, String>();
		// 需要从args中复制到postParams中的参数列表
		String[] cpy = new String[] { "hwid", "mac", "ip" };

		// stype 统一为安卓
		postParams.put("stype", "android");
		// imei
		postParams.put("imei", DeviceIdentity.getImei(ctx));
		// 合作商公钥
		postParams.put("partnerKey", partnerKey);
		postParams.put("source", "vendorapp");
		//上报的唯一标识(广告id)，iOS 下为 IDFA
		postParams.put("idfa", "");
		postParams.put("partnerUserId", String.valueOf(UserIdProvider.getUserId(ctx)));

		//复制需要从portal页面参数中获取的值
		if (args != null && args.size() > 0) {
			for (String key : cpy) {
				if (args.containsKey(key)) {
					postParams.put(key, args.get(key));
				}
			}
		}

		return postParams;
	}

}
