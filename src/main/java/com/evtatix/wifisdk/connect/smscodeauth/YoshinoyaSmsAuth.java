package com.evtatix.wifisdk.connect.smscodeauth;

import android.content.Context;
import android.net.Network;

import com.google.gson.Gson;
import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.operate.FormBean;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class YoshinoyaSmsAuth extends SmsCodeAuthenticatorBase {
	private static final String TAG = YoshinoyaSmsAuth.class.getSimpleName();
	private static final String ONLINE_PARAMS_KEY = "yoshinoya_online_params";
	private static final String ONLINE_URL_KEY = "yoshinoya_online_url";
	private String portalPage = null;
	private String baseUrl = null;

	private HttpClient httpClient = null;

	private Network network;

	public YoshinoyaSmsAuth(Context context) {
		this(context, null);
	}

	public YoshinoyaSmsAuth(Context context,Network network) {
		super(network);
		httpClient = new HttpClient(context,network);
		this.network = network;
	}

	@Override
	public int connect(Context context, String page, String url) {
		FormBean ob = UrlBuilder.findForm(page, "redirect");
		if(ob == null){// 没有portal页面
			setUnknownPage(page);
			return  2039;
		}
		url = UrlBuilder.resolveUrl(ob.getAction(), url); // 获取portal地址

		Map<String, String> params = ob.getParams();
		if(params == null || params.size() <=0){
			setUnknownPage(page);
			return 2039;
		}
		String buf = "";
		for(String key:params.keySet()){
			buf += "&"+key+"="+params.get(key);
		}
		url = url + "?" + buf.substring(1);

		// 取出portal登录页面，分析该页面所需参数
		String portalContent = httpClient.getPage(url, 0);

		AppLog.debug(TAG, "portal page:"+portalContent);
		if(portalContent != null && (UrlBuilder.findForm(portalContent, "FormA") != null
				|| UrlBuilder.findForm(portalContent, "FormB") != null)){
			this.portalPage = portalContent;
			this.baseUrl = httpClient.lastUrl;
			return 1;
		}
		setUnknownPage(portalContent);
		return 2021;
	}

	@Override
	public int connectWithAuth(Context context, String ssid, String phone,
			String page, String url, AuthCancelToken cancelToken) {
		try {
			if(cancelToken != null && cancelToken.isCancelled()){
				Log.e(TAG, "认证被取消1");
				return 2053;
			}
			AppLog.debug(TAG, "Start Yoshinoya auth");
			WiFiinPreferences.setPreferenceInt(context, "SMSAUTH_NEXTSTEP_APID", 40001);

			int ret = connect(context, page, url);
			if(ret != 1){
				return ret;
			}

			FormBean formA = UrlBuilder.findForm(portalPage, "FormA");
			FormBean formB = UrlBuilder.findForm(portalPage, "FormB");

			// 如果有formB，构建登录地址，并把定义保存到preference
			if(formB != null){
				AppLog.debug(TAG, "formB的内容:" +formB);
				// 把formB保存到preference里
				WiFiinPreferences.setPreferenceString(context, ONLINE_PARAMS_KEY,
						CommonUtils.encode(new Gson().toJson(formB), false));
				WiFiinPreferences.setPreferenceString(context, ONLINE_URL_KEY,
						CommonUtils.encode(UrlBuilder.resolveUrl(formB.getAction(), this.baseUrl), false));
			}
			// 如果没有formA表示以前已经成功登录过
			if(formA == null){
				if(formB != null){
					AppLog.debug(TAG, "login success before");
					return connectWithFlag(context, null, null, true);
				}
				return 2021;
			}

			// 第一次登录的情况
			AppLog.debug(TAG, "formA:"+formA.toString());
			String authPageUrl = UrlBuilder.resolveUrl(formA.getAction(), this.baseUrl);
			Map<String, String> params = formA.getParams();
			// formA只需要改mobile参数
			Map<String, String> paramsNew = new HashMap<String, String>();
			for(String key : params.keySet()){
				if("Mobile".equals(key)){
					paramsNew.put("Mobile", phone);
					continue;
				}
				paramsNew.put(key, params.get(key));
			}

			// 请求发送验证码
			if(cancelToken != null && cancelToken.isCancelled()){
				Log.e(TAG, "认证被取消2");
				return 2053;
			}
			String resContent = httpClient.postForm(authPageUrl, httpClient.toFormBody(paramsNew), 0);

			AppLog.debug(TAG, "请求验证码返回:"+resContent);

			if(resContent != null){
				return 1009;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 2022;
	}

	@Override
	public int connectWithFlag(Context context, String phone,
			String smsCode, boolean flag) {
		AppLog.debug(TAG, "Yoshinoya phone + smscode auth");

		AppLog.debug(TAG, "SmsCode Value："+(smsCode == null ? "null" : "***"));
		int code;
		String paramsJson = CommonUtils.decode(WiFiinPreferences.getPreferenceString(context, ONLINE_PARAMS_KEY), false);
		AppLog.debug(TAG, "protal param from local："+paramsJson);
		FormBean formLogin = null;
		if (paramsJson!= null){
			try{
				Type type = new PortalFormTypeToken().getType();
				formLogin = new Gson().fromJson(paramsJson, type);
			}catch(Exception ex){
			}
		}
		String loginUrl = CommonUtils.decode(WiFiinPreferences.getPreferenceString(context, ONLINE_URL_KEY), false);
		AppLog.debug(TAG, "loginUrl from local："+loginUrl);
		if(formLogin == null || loginUrl== null){
			AppLog.debug(TAG, "there is no values needed in local");
			return 2023;
		}
		Map<String, String> paramsNew = formLogin.getParams();
		if(!flag){
			if(paramsNew.containsKey("Mobile")){
				paramsNew.put("Mobile", phone);
			}
			if(paramsNew.containsKey("password")){
				paramsNew.put("password", smsCode);
			}
		}
		// 发起登录
		AppLog.debug(TAG, "logIn Params："+paramsNew.keySet().toString());
		String logInResponse = httpClient.postForm(loginUrl, httpClient.toFormBody(paramsNew), 0);
		AppLog.debug(TAG, "login Response:"+logInResponse);
		if (logInResponse!= null && logInResponse.length()>0){
			String sth = UrlBuilder.resolveUrl(logInResponse,loginUrl);
			String response = httpClient.getPage(sth,0);
			AppLog.debug(TAG, "302 response c:"+response);
			FormBean lastForm = UrlBuilder.findForm(response, "login");
			if (lastForm!=null){
				Map<String, String> lastParams = lastForm.getParams();
				String lastAction = lastForm.getAction();
				if(lastParams != null && lastParams.size() > 0 && lastAction!= null){
					String lastRes = httpClient.postForm(UrlBuilder.resolveUrl(lastAction, httpClient.lastUrl), httpClient.toFormBody(lastForm.getParams()), 0);//再登录一次
					AppLog.debug(TAG, "last login Res："+lastRes);

					NetConnection nc = new NetConnection(network);
					code = nc.checkNetworkConnection() > 0 ? 1005 : 2024;
				}else
					code = 2021;
			}else
				code = 2021;
		}else
			code = 2017;
		return code;
	}
}
