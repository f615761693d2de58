/*
 * Logs a phone onto a captive portal by SMS code. connect posts the first page's myForm and loads
 * the absolute src of the loginIframe iframe; when that page carries the expected scripts, it
 * keeps the page and its URL in portalPage and portalUrl. connectWithAuth runs connect, stores the
 * portal URL and the page's login variables in preferences, then asks the getAccount service to
 * text a code. connectWithFlag rebuilds the login from those preferences alone, so it can run on a
 * new instance, but only after a successful connectWithAuth.
 */
package com.evtatix.wifisdk.connect.smscodeauth;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.operate.FormBean;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 中国移动免费Wi-Fi  短信认证
 * ApId：40014
 * <p></p>
 * 认证的几个步骤：
 * <p>第一步提交首页表单并获取iframe中的portal页面，portal页面缓存在portalPage中</p>
 * <p>第二步根据用户的手机号请求验证码</p>
 * <p>第三步通过获取到的验证码进行登录，登录参数取自第一步缓存的portalPage参数，并将其变换成用户名密码</p>
 */
public class CmccFreeSmsAuth extends SmsCodeAuthenticatorBase {
	private static final String TAG = CmccFreeSmsAuth.class.getSimpleName();
	
	/**
	 * 存入认证第一步登录成功后的portal链接缓存Key
	 */
	private static final String PORTAL_URL_KEY = "cmccfree_portal_url";
	/**
	 * 用来缓存校验码接口及用户登录的参数信息，即PortalPage的参数
	 */
	private static final String LOGIN_PARAMS_KEY = "cmccfree_login_params";
	
	/**
	 * Portal页面，用来取参数信息
	 */
	private String portalPage = null;
	
	/**
	 * 请求portal页面后得到的最终URL
	 */
	private String portalUrl = null;
	
	/**
	 * Handed to every HttpClient and NetConnection this class builds, so all requests use the same
	 * network; null with the no-argument constructor.
	 */
	private Network network = null;
	
	/**
	 * 构造函数
	 */
	public CmccFreeSmsAuth() {
		this(null);
	}
	
	/**
	 * 带网络类别
	 * @param network
	 */
	public CmccFreeSmsAuth(Network network) {
		super(network);
		this.network = network;
	}
	
	
	/**
	 * 封装的Post的请求参数
	 * @param context 上下文
	 * @param portalUrl 移动公司生成的链接
	 * @param urlSuffix 请求的服务名
	 * @param requestParams 请求参数
	 * @return 返回请求得到的结果
	 */
	private String requestPortal(Context context, String portalUrl, String urlSuffix, Map<String, Object> requestParams) {
		// Keys become paramMap.<key> and values their String.valueOf text, so phone=x is sent as
		// paramMap.phone=x and a null value as the text null; a null map posts an empty form.
		Map<String, String> realParams = new HashMap<String, String>();
		if(requestParams != null){
			for(String pKey : requestParams.keySet()) {
				realParams.put("paramMap." + pKey, 
						String.valueOf(requestParams.get(pKey)));
			}
		}
		
		// For getAccount the path is
		// /wlan-portal-web/service/portalAccountService.getAccount.rest?t=<current millis>,
		// resolved against portalUrl; the timestamp makes each URL different.
		String realUrl = "/wlan-portal-web/service/" + urlSuffix + ".rest?" + "t="
				+ System.currentTimeMillis();
		String targeUrl = UrlBuilder.resolveUrl(realUrl, portalUrl);
		HttpClient conn = new HttpClient(context, network);
		return conn.postForm(targeUrl, conn.toFormBody(realParams), 0);
	}
	
	/**
	 * 索要的JS的变量信息
	 * @param map 页面参数信息，后续将进行参数的转化
	 * @param htmlPage 待转化的页面
	 */
	public static void extractPageVars(Map<String, Object> map, String htmlPage) {
		if(map == null || map.size() <= 0) {
			return;
		}
		
		Pattern pattern = null;
		Matcher matcher = null;
		for(String tmpKey : map.keySet()) {
			pattern = Pattern.compile("var\\s*" + tmpKey + "\\s*=\\s*'([.]*[^'\\n]*)'\\s*;");
			matcher = pattern.matcher(htmlPage);
			while(matcher.find()) {
				AppLog.debug(TAG, "适合的0:" + matcher.group(1));
				map.put(tmpKey, matcher.group(1));
			}
		}
	}

	@Override
	public int connect(Context context, String page, String url) {
		int result = 2023;
		// Step one: the first captive page must carry a form named myForm. Without it the page is
		// kept as the unknown page and 2023 is returned.
		FormBean myForm = UrlBuilder.findForm(page, "myForm");
		if (myForm == null) {
			setUnknownPage(page);
			return 2023;
		}
		
		String nextUrlA = UrlBuilder.resolveUrl(myForm.getAction(), url);
		
		AppLog.debug(TAG, "nextUrlA:" + nextUrlA + "myForm:" + myForm);
		HttpClient conn = new HttpClient(context, network);
		String firReq = conn.postForm(nextUrlA, conn.toFormBody(myForm.getParams()), 0);
		AppLog.debug(TAG, "request first myForm in first 200 web page ,response:" + firReq);
		if(firReq == null) {
			setUnknownPage(page);
			return 2023;
		}
		
		// Only an absolute src is kept, the first one starting with http; relative ones are
		// skipped.
		List<String> iframeSrcList = UrlBuilder.getTagAttributes(firReq, "iframe", "id=\"loginIframe\"", "src");
		String iframeSrc = null;
		if (iframeSrcList != null && iframeSrcList.size() > 0) {
			for (String src : iframeSrcList) {
				if (src != null && src.startsWith("http")) {
					iframeSrc = src;
					break;
				}
			}
		}
		
		if (TextUtils.isEmpty(firReq)) {
			setUnknownPage(page);
			return 2023;
		}
		
		String portal = conn.getPage(iframeSrc, 0);
		AppLog.debug(TAG, "request iframe src in first 200 web page ,response(portal):" + portal);
		// The page counts as the portal only if it loads both scripts. portalUrl takes the
		// client's lastUrl right after this request and later anchors the service paths. Other
		// content is kept as the unknown page with 2021.
		if (portal != null && portal.contains("js/portal.min.js")
				&& portal.contains("common.min.js")) {
			portalPage = portal;
			portalUrl = conn.lastUrl;
			result = 1;
		} else {
			setUnknownPage(portal);
			result = 2021;
		}
		return result;
	}

	/** 
	 * 认证的几个步骤
	 */
	@Override
	public int connectWithAuth(Context context, String ssid, String phone,
			String page, String url, AuthCancelToken authToken) {
		try {
			if(authToken != null && authToken.isCancelled()) {
				Log.e(TAG, "认证被取消1");
				return 2053;
			}

			AppLog.debug(TAG, "Start auth:" + TAG);
			// 记录此次认证的分支ID
			WiFiinPreferences.setPreferenceInt(context, "SMSAUTH_NEXTSTEP_APID", 40014);
			
			// 第一次认证，根据返回不同的结果，后续有不同的逻辑走法
			int authResult = connect(context, page, url);
			// Codes other than 1, such as 2023 or 2021, go back unchanged so the caller sees which
			// step failed.
			if (authResult != 1) {
				return authResult;
			}
			
			// 保存portalUrl，便于后续认证
			WiFiinPreferences.setPreferenceString(context, PORTAL_URL_KEY, portalUrl);
			
			Map<String, Object> requestParams = new HashMap<String, Object>();
			// 缓存PortalPage网页中的关键参数信息
			Map<String, Object> portalMap = new HashMap<String, Object>();
			
			// The seeded names are the only variables extracted, each left empty if the page lacks
			// it. actiontype and forceflag are added afterwards, so the page cannot override them.
			portalMap.put("wlanacname", "");
			portalMap.put("wlanuserip", "");
			portalMap.put("wlanacssid", "");
			portalMap.put("spe", "");
			portalMap.put("ua", "");
			extractPageVars(portalMap, portalPage);
			portalMap.put("actiontype", "LOGIN");
			portalMap.put("forceflag", 1);
			// 缓存portalMap用来用户登录
			WiFiinPreferences.setPreferenceString(context, LOGIN_PARAMS_KEY, JsonUtils.toJson(portalMap));

			requestParams.put("phone", phone);
			// 使用从portalMap解析出的SSID
			if(portalMap.containsKey("wlanacssid")) {
				requestParams.put("wlanSsid", portalMap.get("wlanacssid"));
			} else {
				requestParams.put("wlanSsid", "CMCC-FREE");
			}
			
			if(authToken != null && authToken.isCancelled()) {
				Log.e(TAG, "认证被取消2");
				return 2053;
			}
			String respSmsCode = requestPortal(context, portalUrl, "portalAccountService.getAccount", requestParams);
			AppLog.debug(TAG, "the respone of requested smsCode:" + respSmsCode);
			// Any non-null reply gives 1009, telling the caller to get the code from the user and
			// call connectWithFlag; a null reply or an exception gives 2022.
			if(respSmsCode != null) {
				return 1009;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 2022;
	}

	@Override
	public int connectWithFlag(Context context, String phone, String smsCode, boolean flag) {
		AppLog.debug(TAG, TAG + "Yoshinoya phone + smscode auth");
		AppLog.debug(TAG, "SmsCode Value：" + (TextUtils.isEmpty(smsCode) ? "" : "***"));
		
		HttpClient conn = new HttpClient(context, network);
		// 读取缓存的参数
	    String portalUrl = WiFiinPreferences.getPreferenceString(context, PORTAL_URL_KEY);
	    String params4Login = WiFiinPreferences.getPreferenceString(context, LOGIN_PARAMS_KEY);
		if(TextUtils.isEmpty(portalUrl) || TextUtils.isEmpty(params4Login)) {
			return 2039;
		}
		
		//将params4Login的json字符串转换为Map对象
		Map<String, Object> realParams = null;
		try {
			Gson gson = new Gson();
			realParams = gson.fromJson(params4Login, HashMap.class);
		} catch (Exception e) {
			realParams = null;
			AppLog.debug(TAG, "transf login ");
		}
		if (realParams == null || realParams.size() <= 0) {
			return 2021;
		}
		
		// The phone and SMS code are sent as USER and PWD, and ua is renamed useragent; unparsable
		// or empty stored JSON has already returned 2021.
		realParams.put("USER", phone);
		realParams.put("PWD", smsCode);
		if (realParams.containsKey("ua")) {
			realParams.put("useragent", realParams.get("ua"));
			realParams.remove("ua");
		}
		
		String respAuth = requestPortal(context, portalUrl, "portalAccountService.loginByPortal", realParams);
		AppLog.debug(TAG, "auth result:" + respAuth);
		
		// The login reply is only logged; a fresh connectivity check decides, a positive result
		// giving 1005 and anything else 2024.
		NetConnection netConn = new NetConnection(network);
		int result = netConn.checkNetworkConnection();
		return (result > 0) ? 1005 : 2024;
	}
}
