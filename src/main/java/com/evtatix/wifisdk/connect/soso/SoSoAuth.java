package com.evtatix.wifisdk.connect.soso;

import android.content.Context;
import android.net.Network;

import com.google.gson.Gson;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.WifiConnectService;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜搜（众径）
 */
public class SoSoAuth implements WifiConnectService {
	private String TAG = "SoSoAuthentication";
	private HttpClient httpClient = null;
	private Network network;
    private int accountId = 0;
	public SoSoAuth(Context context) {
		this(context, null);
	}

	public SoSoAuth(Context context, Network network) {
		httpClient = new HttpClient(context, network);
		this.network = network;
	}


	/**
	 * 从portal地址中解析登录参数
	 */
	private Map<String, String> parsePortalParams(String ssid){
		if(ssid == null || ssid.length() <= 0 || ssid.indexOf("?") == -1){
			return null;
		}
		String[] s1 = ssid.split("\\?");
		if(s1 == null || s1.length != 2){
			return null;
		}
		s1[0] = s1[0]+"/login?";
		String[] s2 = s1[1].split("&");
		if(s2 == null || s2.length <= 0){
			return null;
		}

		Map<String, String> params = new HashMap<String, String>();
		for(String item:s2){
			String[] s3 = item.split("=");
			if(s3 == null || s3.length <= 0){
				continue;
			}
			params.put(s3[0], s3[1]);
			params.put("url", s1[0]);
			params.put("inputCode", "1234");
			params.put("codes", "1234");
			params.put("excer", "");
			params.put("scallingno", params.get("called"));
			params.put("portalfrom", "portalfrom");
		}
		return params;
	}

	@Override
	public int getErrorCode() {
		return 0;
	}

	@Override
	public int logout(Context context) {
		String newWorkURL= "http://203.0.113.1:3660/logoff";
		String response = httpClient.getPageNoRedirect(newWorkURL, true, 0);
		if(response == null || response.length() <=0){
			return 2052;
		}
		return 1006;
	}

	/**
	 * 用ssid值发起connect，自然会跳转过来，直接把密码提交获取参数，再把该页面的参数提交，再验证是否上网，中间任何不符合都登录异常
	 */
	@Override
	public int connectWithAccounts(Context context,String ssid,
			List<ClientAccount> accounts, AuthCancelToken cancelToken) {
		int code;
		if(cancelToken != null && cancelToken.isCancelled()){
			Log.e(TAG, "认证被取消1");
			return 2053;
		}
		if(accounts == null || accounts.size() <= 0){
			return 2020;
		}
		String newWorkURL= System.getProperty("wifisdk.probe", "http://ping.portal-check.example") + "/ping/check.html";
		String response = httpClient.getPageNoRedirect(newWorkURL, true, 0);
		if(response != null && response.length() >0){
			if (response.trim().equalsIgnoreCase("{\"result\":\"success\"}")){
				return 1005;
			}
		}
		if(cancelToken != null && cancelToken.isCancelled()){
			Log.e(TAG, "认证被取消2");
			return 2053;
		}

		if(response == null || response.length() <= 0){
			return 2023;
		}
		// 获取请求uri
		Map<String, String> paramsMap = parsePortalParams(response);
		if(paramsMap == null || paramsMap.size() <= 0){
			CommonUtils.openBrowser(context, response, ssid, "browser");
			return 2021;
		}else{
			code = 2022;
			for(ClientAccount account:accounts){
				if(cancelToken != null && cancelToken.isCancelled()){
					Log.e(TAG, "认证被取消3");
					return 2053;
				}
				this.accountId = account.getId();
				paramsMap.put("username", account.getAccount());
				paramsMap.put("password", account.getPassword());
				// 请求新地址
				String newUrl = paramsMap.get("url");
				for(String key:paramsMap.keySet()){
					newUrl += key+"="+paramsMap.get(key)+"&";
				}
				String redirectContent = httpClient.getPageNoRedirect(newUrl, true, 0);
				if(redirectContent == null || redirectContent.length() <= 0){
					continue;
				}
				Log.i(TAG, "提交参数后得到的响应数据："+redirectContent);
				Type paramsMapType = new ParamMapTypeToken().getType();
				Map<String, String> redirectParamsMap = new Gson().fromJson(redirectContent, paramsMapType);
				if(redirectParamsMap != null && redirectParamsMap.containsKey("returnSubmitURL")){
					String returnSubmitURL = redirectParamsMap.get("returnSubmitURL");
					String returnContent = httpClient.getPageNoRedirect(returnSubmitURL, true, 0);
					Log.i(TAG, "二次提交参数后得到的响应数据："+returnContent);
					if(new NetConnection(network).checkNetworkConnection() > 0){
						Log.i(TAG, "认证后验证网络成功");
						WiFiinPreferences.setPreferenceInt(context, "AuthAccountId",account.getId());
						code = 1005;
						break;
					}else{
						continue;
					}
				}else{
					continue;
				}
			}
		}
		if(code == 1005){
			return 1005;
		}
		return 2022;
	}

	@Override
	public boolean isBusinessCanceled() {
		return false;
	}

    @Override
    public int getAccountId() {
        return accountId;
    }
}
