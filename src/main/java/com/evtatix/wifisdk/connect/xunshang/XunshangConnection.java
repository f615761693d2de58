/*
 * Logs the device into a captive portal by trying each supplied account against a partner API, and
 * later logs it out with saved parameters. connectWithAccounts probes a check page without
 * following redirects, and a JSON success body means already online. A body starting with "http"
 * is read as a redirect URL and its query parsed; any other body is read as HTML, and its first
 * form's inputs are collected. loginWithAccount posts those parameters, the client IP and an MD5
 * signature for each account until one passes a connectivity check. The returned token, phone and
 * IP are stored encoded so logout can sign an offline request and clear them on a "200" code.
 */
package com.evtatix.wifisdk.connect.xunshang;

import android.content.Context;
import android.net.Network;

import com.google.gson.Gson;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.common.DeviceIdentity;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.WifiConnectService;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.Md5Util;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class XunshangConnection implements WifiConnectService {
	private static final String LOGOUT_PARAMS_KEY = "xunshang_logout_params";
	private String TAG = "PortalAuthentication";
	private HttpClient portal = null;
	/**
	 * Id of the account last tried by loginWithAccount, set before any check. getAccountId reports
	 * it even if that attempt failed.
	 */
	private int accountId = 0;
    private Network network = null;

	public XunshangConnection(Context context) {
        this(context, null);
	}

    public XunshangConnection(Context context, Network network) {
        portal = new HttpClient(context, network);
        this.network = network;
    }

	@Override
	public int getErrorCode() {
		return 0;
	}

	@Override
	public int getAccountId() {
		return accountId;
	}

	@Override
	public int connectWithAccounts(Context ctx, String ssid, List<ClientAccount> clients, AuthCancelToken cancelToken) {
		// Returned unchanged unless some account reaches 1005; per-account codes such as 2044 or
		// 2021 are not passed on.
		int authResultCode = 2022;

		//如果取消登录，返回取消标记
		if (cancelToken != null && cancelToken.isCancelled()) {
			Log.e(TAG, "认证被取消1");
			authResultCode = 2053;
			return authResultCode;
		}

		// 没有可用账户
		if (clients == null || clients.size() == 0) {
			return 2020;// 返回没可用账号
		}

		//得到 网关地址，或者推送的广告地址
		String retText = fetchPage(ctx,System.getProperty("wifisdk.probe", "http://ping.vendor.example") + "/ping/check.html");
		if(retText != null && retText.length() > 0) {
			if(retText.trim().equalsIgnoreCase("{\"result\":\"success\"}")) {
				authResultCode = 1005;
				return authResultCode;
			}
		}

		//再次确认取消登录
		if (cancelToken != null && cancelToken.isCancelled()) {
			Log.e(TAG, "认证被取消2");
			authResultCode = 2053;
			return authResultCode;
		}

        //解析广告地址
        Map<String, String> paramsArray = null;
        if(retText != null && retText.length() > 0) {
            // Text beginning with "http" is taken as the redirect target (the 302 case); anything
            // else is taken as the portal page itself.
            if(retText.startsWith("http")) {//302
                Log.i(TAG, "===========解析302参数============");
                UrlBuilder u = new UrlBuilder();
                paramsArray = u.parseParams(retText);
            }else {//200
                Log.i(TAG, "===========解析200参数============");
                // Comments are stripped first, so a commented-out form is not picked up as the
                // login form.
                paramsArray = parseLoginForm(stripHtmlComments(retText));
            }

            // When no parameters were found, the page text is handed to CommonUtils.openBrowser.
            // The loop below still runs, and each account then gets 2021.
            if(paramsArray == null) {
                CommonUtils.openBrowser(ctx, retText,ssid,"browser");
            }
        }else {
            return 2023;
        }

		int loginResult = 2022;
		// Accounts are tried in list order, and cancellation is checked before each one. The loop
		// stops at the first 1005.
		for (ClientAccount ca : clients) {
			//现在登录中取消，返回相应标记
			if (cancelToken != null && cancelToken.isCancelled()) {
				Log.e(TAG, "认证被取消3");
				return 2053;
			}
            loginResult = loginWithAccount(ctx, paramsArray, ca);
            if(loginResult == 1005) {
                break;
            }
		}
		if(loginResult == 1005) {
			authResultCode = 1005;
		}
		return authResultCode;
	}

    /*
     * 执行请求尝试登录,并返回登录结果
     */
    private int loginWithAccount(Context ctx, Map<String, String> paramsArray, ClientAccount ca) {
		int authResultCode = 2022;
        accountId = ca.getId();
		if(paramsArray != null && paramsArray.size() > 0) {
			String clientIp = DeviceIdentity.getIpAddress(ctx);
			// Without a device IP no request is sent and this account gets 2044.
			if(clientIp != null) {
				Map<String, String> pr = new HashMap<String, String>();
				// Copies the portal parameters, replacing wlanuserip with the device's own IP.
				// Parsed form entries such as action and method are sent along as ordinary fields.
				for(String key : paramsArray.keySet()){
					if(key.equals("wlanuserip")) {
						pr.put(key, clientIp);
					}else {
						pr.put(key, paramsArray.get(key));
					}
				}
				Log.i(TAG, "获取到的ip=" + clientIp);

				// MD5 over action name, app key, account, IP, source, platform and secret, joined
				// by '|'. logout builds the same shape with offline_wifi from the saved phone and
				// IP.
				String sign = Md5Util.md5("online_wifi|YOUR_APP_KEY|"+ca.getAccount()+"|"+ clientIp +"|partnerapp|android|YOUR_SIGN_SECRET");
				pr.put("appkey", "YOUR_APP_KEY");
				pr.put("source", "partnerapp");
				pr.put("stype", "android");
				pr.put("mobile", ca.getAccount());
				pr.put("mac", DeviceIdentity.getMacAddress(ctx));
				pr.put("ip", clientIp);
				pr.put("sign", sign);
				String authUrl = "http://api.partner.example:8010/wifiPortal/app/iwifi/online_wifi.json";
				String authStr = portal.postForm(authUrl, portal.toFormBody(pr), 0);
				if (authStr != null && authStr.length() > 0) {
					java.lang.reflect.Type type = new AuthResponseType(this).getType();
					Gson gson = new Gson();
					// Gson throws an unchecked JsonSyntaxException for a non-JSON reply, and it is
					// not caught here.
					Map<String, String> retMap = gson.fromJson(authStr, type);

                    //保存注销用的参数
                    if(retMap != null && retMap.size() > 0 && retMap.get("token") != null && retMap.get("token").length() > 0) {
                        Map<String, String> savedLoginMap = new HashMap<String, String>();
                        savedLoginMap.put("phone", ca.getAccount());
                        savedLoginMap.put("token", retMap.get("token"));
                        savedLoginMap.put("userIp",clientIp);
                        WiFiinPreferences.setPreferenceString(ctx, LOGOUT_PARAMS_KEY, CommonUtils.encode(JsonUtils.mapToJson(savedLoginMap), false));
                    }else {
                        Log.i(TAG, "No parse to offline parameters");
                    }
				}

				// The connectivity check runs even if the POST returned nothing, so success rests
				// on it alone. AuthAccountId records the account that got through.
				NetConnection net = new NetConnection(this.network);
				int avail = net.checkNetworkConnection();
				if (avail > 0) {
					Log.i(TAG, "认证后验证网络成功");
					WiFiinPreferences.setPreferenceInt(ctx, "AuthAccountId",ca.getId());
					authResultCode = 1005;
				}else {
					//验证成功，但认证的网络不能上网
					authResultCode = 2022;
				}
			}else {
				Log.i(TAG, "获取ip地址失败");
				authResultCode = 2044;
			}

		}else {
			Log.i(TAG, "没有从portal页面中解析到参数");
			authResultCode = 2021;
		}
        return authResultCode;
    }

    @Override
    public boolean isBusinessCanceled() {
        return false;
    }

	@Override
	public int logout(Context ctx) {
		String dataValue = WiFiinPreferences
				.getPreferenceString(ctx, LOGOUT_PARAMS_KEY);
		if (dataValue != null && dataValue.length() > 0) {
			// The stored value was encoded with the same false flag in loginWithAccount and must
			// be decoded before parsing. An empty map after parsing falls through to 2047.
			dataValue = CommonUtils.decode(dataValue, false);
			if (dataValue != null && dataValue.length() > 0) {
				Gson gson = new Gson();
				java.lang.reflect.Type type = new LogoutParamsType(this)
						.getType();
				Map<String, String> kvs = gson.fromJson(dataValue, type);
				if (kvs != null && kvs.size() > 0) {
					String account = kvs.get("phone");
					String clientIp = kvs.get("userIp");
					String token = kvs.get("token");
					String url_offline = "http://api.partner.example:8010/wifiPortal/app/iwifi/offline_wifi.json";
					String sign = Md5Util.md5("offline_wifi|YOUR_APP_KEY|" + account + "|" +
							clientIp + "|" + "partnerapp|android|YOUR_SIGN_SECRET");
					Map<String, String> pr = new HashMap<>();
					pr.put("appkey", "YOUR_APP_KEY");
					pr.put("source", "partnerapp");
					pr.put("stype", "android");
					pr.put("mobile", account);
					pr.put("token", token);
					pr.put("ip", clientIp);
					pr.put("sign", sign);
					String offlineMessage = portal.postForm(url_offline, portal.toFormBody(pr), 0);
					if (offlineMessage != null && offlineMessage.length() > 0) {
						Map<String, String> retMap = gson.fromJson(offlineMessage, type);
						// Only a "code" of exactly "200" counts. The saved parameters are then
						// cleared, so a second logout returns 2047.
						if(retMap!=null && "200".equals(retMap.get("code"))){
							WiFiinPreferences.setPreferenceString(ctx, LOGOUT_PARAMS_KEY, "");
							return 1006;
						}else {
							return 2052;
						}
					}else {
						return 2052;
					}

				}
			}
		}
		return 2047;
	}

	private String fetchPage(Context context, String url) {
		// Uses the no-redirect fetch; connectWithAccounts then reads a reply starting with "http"
		// as the redirect URL.
		return portal.getPageNoRedirect(url, true, 0);
	}

	private String stripHtmlComments(String htmlText)
	{
		String startTag="<!--";
		String endTag="-->";
		StringBuffer result = new StringBuffer();
		// Splitting on "<!--" puts each comment at the head of a later piece, and cutting up to
		// the first "-->" drops it. Example: "a<!--x-->b" splits into "a" and "x-->b", giving
		// "ab". A piece with no "-->" is kept whole.
		String[] splits=htmlText.split(startTag);
		for (String strs : splits)
		{
			int start = strs.indexOf(endTag);
			if (start >= 0 && start + endTag.length() <= strs.length())
			{
				result.append(strs.substring(start +
						endTag.length()));
			} else
			{
				result.append(strs);
			}
		}
		return result.toString();
	}

	private Map<String, String> parseLoginForm(String page) {
		Map<String, String> ret = new HashMap<String, String>();
		// Only the text from the first "<form" to the first "</form>" (7 characters) is parsed,
		// with both searches ignoring case. If either tag is missing the result is null.
		int start = page.toLowerCase().indexOf("<form");
		int endr = page.toLowerCase().indexOf("</form>");
		if ((start != -1) && (endr != -1) && (endr + 7 > start)) {
			//解析由该页面加载的form
			String formCode = page.substring(start, endr + 7);
			try {
				Document doc = Jsoup.parse(formCode);
				Elements elements = doc.select("form");
				ret.clear();
				String action = elements.attr("action");
				String httpmethod = elements.attr("method");
				action = action.trim();
				ret.put("action", action);
				ret.put("method", httpmethod);
				Elements inputs = elements.get(0).getElementsByTag("input");
				for(Element el:inputs){
					// USER and PWD inputs are left out. jsoup gives "" for a missing attribute, so
					// an unnamed input is stored under the empty key.
					if (!"USER".equalsIgnoreCase(el.attr("name")) && !"PWD".equalsIgnoreCase(el.attr("name"))) {
						ret.put(el.attr("name").trim(), el.attr("value").trim());
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			ret = null;
		}
		return ret;
	}

}
