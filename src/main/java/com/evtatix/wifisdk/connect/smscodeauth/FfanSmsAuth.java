/*
 * Logs a phone onto a captive portal by SMS code across connect, connectWithAuth and
 * connectWithFlag, all using one HttpClient built in the constructor. connect follows the refresh
 * URL, the replace(...) target in its reply and the embedded iframe. Along the way it picks up the
 * QS and CMAC page values and caches the portal page and its URL. connectWithAuth reads the
 * portal's loginForm and session_id, saves the completed form and a check-code URL template in
 * preferences, then requests the code. connectWithFlag reads only those preferences, so it must
 * follow a successful connectWithAuth.
 */
package com.evtatix.wifisdk.connect.smscodeauth;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.operate.FormBean;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 内容摘要：短信验证码认证，ApId：40013
 * <p></p>接入的步骤：
 * <p>第一步刷新连接</p>
 * <p>第二步提交表单</p>
 * <p>第三步确认提交</p>
 */
public class FfanSmsAuth extends SmsCodeAuthenticatorBase {
	
	private static final String TAG = FfanSmsAuth.class.getSimpleName();
	
	/**
	 * 缓存Key
	 */
	private static final String CHECKCODE_URL_KEY = "ffan_checkcode_URL";
	private static final String LOGIN_FORM_KEY = "ffan_login_form";
	
	/**
	 * 校验码的URL
	 */
	private String checkCodeUrl;
	/**
	 * 页面中的QS值
	 */
	private String qs;
	/**
	 * 页面中的CMAC值
	 */
	private String cmac;
	
	private int step = 0;
	
	/**
	 * 第一步连接，先缓存认证网页
	 */
	private String portalPage = null;
	
	/**
	 * iframe页面的URL
	 */
	private String iframeUrl = null;
	
	/**
	 * Shared by every step, so its lastUrl always reflects the latest request made by this
	 * instance.
	 */
	HttpClient connection;
	
	/**
	 * 网络类别
	 */
	private Network network = null;
	
	/**
	 * 构造函数
	 * @param context 上下文
	 */
	public FfanSmsAuth(Context context) {
		this(context, null);
	}
	
	/**
	 * 构造函数
	 * @param context 上下文
	 * @param network 网络
	 */
	public FfanSmsAuth(Context context, Network network) {
		super(network);
		connection = new HttpClient(context, network);
		this.network = network;
	}
	
	/**
	 * 第一步连接：跟随刷新跳转获取portal页面
	 */
	@Override
	public int connect(Context context, String page, String url) {
		String refreshUrl = UrlBuilder.findRefreshUrl(url, page);
		AppLog.debug(TAG, "refresh url:" + refreshUrl);
		resultMap.put("refreshUrl", refreshUrl);
		if(TextUtils.isEmpty(refreshUrl)) {
			return 2023;
		}
		
		String respRefresh = connection.getPage(refreshUrl, 0);
		AppLog.debug(TAG, "1. response of request refresh url:" + respRefresh);
		resultMap.put("refreshResp", respRefresh);
		if(TextUtils.isEmpty(respRefresh)) {
			return 2023;
		}
		
		String locationUrl = CommonUtils.substringBetween(
				respRefresh.replaceAll("[\"']", "").replaceAll("\\s*", ""), "replace(", ")", false);
		if(TextUtils.isEmpty(locationUrl)) {
			return 2023;
		}
		
		String respLocation = connection.getPage(locationUrl, 0);
		AppLog.debug(TAG, "response of resquest location url:" + respLocation);
		resultMap.put("locationUrl", locationUrl);
		resultMap.put("locationresp", respLocation);
		if(TextUtils.isEmpty(respLocation)) {
			return 2023;
		}
		
		// When the page embeds an iframe, its first src is resolved against the client's lastUrl
		// and becomes the portal URL; otherwise the location URL itself is loaded again as the
		// portal.
		if(respLocation.contains("iframe")) {
			locationUrl = CommonUtils.substringBetween(respLocation, "<iframe", "</iframe>", false);
			if(locationUrl != null) {
				locationUrl = CommonUtils.substringBetween(locationUrl.replaceAll("\\s*", ""), "src=\"", "\"", false);
				if(!TextUtils.isEmpty(locationUrl)) {
					locationUrl = UrlBuilder.resolveUrl(locationUrl, connection.lastUrl);
				}
			}
		}
		
		// With whitespace removed, var QS = "abc", CMAC = "xyz", becomes varQS="abc",CMAC="xyz",
		// giving qs abc and cmac xyz; spaces inside values are lost too. A missing src, QS or CMAC
		// returns 2023.
		respLocation = respLocation.replaceAll("\\s*", "");
		qs = CommonUtils.substringBetween(respLocation, "varQS=\"", "\",", false);
		cmac = CommonUtils.substringBetween(respLocation, "CMAC=\"", "\",", false);
		AppLog.debug(TAG, "QS:" + qs + "\nCMAM:" + cmac);
		resultMap.put("iframeUrl", locationUrl);
		
		if(TextUtils.isEmpty(locationUrl) || TextUtils.isEmpty(qs) || TextUtils.isEmpty(cmac)) {
			return 2023;
		}
		
		String respIframe = connection.getPage(locationUrl, 0);
		AppLog.debug(TAG, "the response of request iframe src:(portal)" + respIframe);
		// Only a page loading china_times.js is accepted; it and its URL are kept for
		// connectWithAuth, which resolves its request paths against iframeUrl.
		if(respIframe != null && respIframe.contains("china_times.js")) {
			portalPage = respIframe;
			iframeUrl = locationUrl;
			resultMap.put("portalPage", portalPage);
			return 1;
		}
		
		setUnknownPage(respIframe);
		return 2021;
	}
	
	@Override
	public int connectWithAuth(Context context, String ssid, String phone,
			String page, String url, AuthCancelToken authToken) {
		int result = -1;
		
		try {
			if(authToken != null && authToken.isCancelled()) {
				Log.e(TAG, "认证被取消1");
				return 2053;
			}
			
			AppLog.debug(TAG, "Start auth:" + TAG);
			WiFiinPreferences.setPreferenceInt(context, "SMSAUTH_NEXTSTEP_APID", 40013);
			
			result = connect(context, page, url);
			if(result != 1) {
				return result;
			}
			
			// 探测portalPage页面中form的参数
			FormBean portalForm = UrlBuilder.findForm(portalPage, "loginForm");
			Map<String, Object> portalLogParams = new HashMap<String, Object>();
			portalLogParams.put("session_id", "");
			CmccFreeSmsAuth.extractPageVars(portalLogParams, portalPage);
			String sessionId = (String) portalLogParams.get("session_id");
			
			// session_id is read from a single-quoted var in the portal page; if it stays empty or
			// loginForm is missing, 2023 is returned.
			if("".equals(sessionId) || portalForm == null || portalForm.getParams() == null) {
				return 2023;
			}
			
			//将信息处理和拼接
			Map<String, String> loginParams = portalForm.getParams();
			// QS and CMAC from connect are added to loginForm's fields, and the form is saved as
			// JSON so connectWithFlag can submit it later.
			loginParams.put("QS", this.qs);
			loginParams.put("CMAC", this.cmac);
			portalForm.setParams(loginParams);
	        WiFiinPreferences.setPreferenceString(context, LOGIN_FORM_KEY, JsonUtils.toJson(portalForm));

			// %s stays in the stored URL as the slot for the SMS code, which connectWithFlag fills
			// with String.format.
			checkCodeUrl = "/checkmobilecode?version=1&code=%s&mobile="
					+ phone + "&SESSIONID=" + sessionId;
			checkCodeUrl = UrlBuilder.resolveUrl(checkCodeUrl, iframeUrl);
			WiFiinPreferences.setPreferenceString(context, CHECKCODE_URL_KEY, checkCodeUrl);

			// The version comes from loginForm's inpVersion field, defaulting to 1 when absent or
			// empty.
			String sVersion = portalForm.getParams().get("inpVersion");
			sVersion = TextUtils.isEmpty(sVersion) ? "1" : sVersion;
			String reqSmsUrl = "/getmobilecode?version=" + sVersion + "&tid=2&mobile="
					+ phone + "&SESSIONID=" + sessionId;
			reqSmsUrl = UrlBuilder.resolveUrl(reqSmsUrl, iframeUrl);
			String respReqSms = connection.getPage(reqSmsUrl, 0);

			AppLog.debug(TAG, "reqSmsUrl:" + reqSmsUrl + "\nrespReqSms:" + respReqSms);
			resultMap.put("reqSmsUrl", reqSmsUrl);
			resultMap.put("respReqSms", respReqSms);
			// A non-null reply gives 1009, meaning a code was requested; a null reply falls back
			// to the network state check, and any exception gives 2022.
			if(respReqSms != null) {
				return 1009;
			}
			
			return CommonUtils.checkNetworkState(network);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 2022;
	}

	@Override
	public int connectWithFlag(Context context, String phone, String smsCode, boolean flag) {
		// 第三步
		checkCodeUrl = WiFiinPreferences.getPreferenceString(context, CHECKCODE_URL_KEY);
		String jsonStr = WiFiinPreferences.getPreferenceString(context, LOGIN_FORM_KEY);
		if(TextUtils.isEmpty(checkCodeUrl) || TextUtils.isEmpty(jsonStr)) {
			return 2023;
		}
		
		// With code 123456, ...code=%s&mobile=... becomes ...code=123456&mobile=...; the check
		// reply is recorded but not examined.
		checkCodeUrl = String.format(checkCodeUrl, smsCode);
		String respCheckCode = connection.getPage(checkCodeUrl, 0);
		AppLog.debug(TAG, "checkCodeUrl:" + checkCodeUrl + "\nthe response of checkCode:" + respCheckCode);
		resultMap.put("checkCodeUrl", checkCodeUrl);
		resultMap.put("respCheckCode", respCheckCode);
		
		// LoginFormTypeToken supplies the generic type so Gson rebuilds the FormBean saved by
		// connectWithAuth.
		FormBean form = JsonUtils.fromJson(jsonStr,
				new LoginFormTypeToken().getType());
		
		String respSubmitForm = connection
				.postForm(form.getAction(), connection.toFormBody(form.getParams()), 0);
		AppLog.debug(TAG, "the response of submit form:" + respSubmitForm);
		resultMap.put("respLoginForm", respSubmitForm);
		
		// The reply must contain a wisprlogin form with an action and fields, otherwise 2022. That
		// form is posted, and the outcome comes from the network state check, not from its reply.
		FormBean loginForm = UrlBuilder.findForm(respSubmitForm, "wisprlogin");
		if (loginForm == null || TextUtils.isEmpty(loginForm.getAction()) || loginForm.getParams() == null) {
			return 2022;
		}
		
		String finalResp = connection.postForm(loginForm.getAction(), connection.toFormBody(loginForm.getParams()), 0);
		AppLog.debug(TAG, "the response of last jump:" + finalResp);
		resultMap.put("wisprloginFm", finalResp);
		
		return CommonUtils.checkNetworkState(network);
	}

}
