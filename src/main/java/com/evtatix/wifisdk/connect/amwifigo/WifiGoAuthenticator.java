/*
 * Runs a guest login through a captive portal. It requests a ping page, and if the reply is not
 * the success JSON it follows the page's meta refresh or its input field to a jump address, posts
 * a fixed guest form, loads the welcome page named in the reply's refresh tag and then tests
 * connectivity. One HttpClient, built in the constructor on the given Network, carries every
 * request, and its lastUrl, read after a getPage, is the base that parseJumpUrl builds the next
 * address from. The cancel token is checked between the network steps, and logout requests two
 * fixed portal pages in order.
 */
package com.evtatix.wifisdk.connect.amwifigo;

import android.content.Context;
import android.net.Network;

import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.WifiConnectService;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 认证通道
 * 
 */
public class WifiGoAuthenticator implements WifiConnectService {

	private String logTag = "WiFiGoAuthentiction";
	
	private boolean cancelled = false;
	
	/**
	 * Shared by every step, so lastUrl read after a getPage refers to that step's page.
	 */
	private HttpClient connector = null;
	private Network network;
	public WifiGoAuthenticator(Context context) {
		// Passes null as the Network, which also reaches NetConnection in connectWithAccounts.
		this(context, null);
	}
	//constructor function
	public WifiGoAuthenticator(Context context, Network network) {
		connector = new HttpClient(context, network);
		this.network = network;
	}

	/**
	 * Posts the fixed guest user and password as a form and returns the reply body;
	 * connectWithAccounts treats a null reply as a failed login.
	 */
	private String submitGuestLogin(HttpClient connector) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user", "wifigoportal@-Android");
		params.put("password", "YOUR_PASSWORD");
		String golocation = "http://securelogin.arubanetworks.com/cgi-bin/login";
		return connector.postForm(golocation, connector.toFormBody(params), 0);
	}

	private String parseRefreshUrl(String webContent) {
		String url = null;
		if (webContent != null && webContent.length() > 0) {
			Document doc = Jsoup.parse(webContent);
			Elements link = doc.select("META");
			int linkSize = link.size();
			for (int i = 0; i < linkSize; i++) {
				Element element = link.get(i);
				String url_link = element.attr("http-equiv");
				if (url_link.equalsIgnoreCase("refresh")) {
					String content = element.attr("content");
					Log.i(logTag, "content="+content);
					// A refresh tag without "http" yields an empty string rather than null, so
					// callers still take their redirect branch.
					url = "";
					if(content.contains("http")){
						int index = content.indexOf("http");
						url = content.substring(index);
					}
					Log.i(logTag, "url="+url);
					return url;
				}
			}
		}
		return null;
	}

	private String parseJumpUrl(String redirectUrl, String content) {
		String jumpUrl = null;
		Document doc = Jsoup.parse(content);
		Elements link = doc.select("input");
		if (link != null && link.size() > 0) {
			String sport = null;
			// Each pass overwrites sport, so only the last input's value is kept; an input without
			// a value attribute gives an empty string.
			for (Element ele : link) {
				sport = ele.attr("value");
			}
			Log.i(logTag, "sport = "+sport);
			if (sport != null && redirectUrl != null
					&& redirectUrl.startsWith("http")) {
				int index = redirectUrl.indexOf("/", 9);

				if (index != -1) {
					jumpUrl = redirectUrl.substring(0, index) + sport;
					Log.i(logTag, "jumpUrl = "+jumpUrl);
				}

			}
		}
		return jumpUrl;
	}
	
	@Override
	public int getErrorCode() {
		// Always 0; this class keeps no error state.
		return 0;
	}

	@Override
	public int logout(Context context) {
			// The logout page must load first; a null page returns 0x804 without requesting the
			// success page.
			String logout_page_content = connector.getPage("http://login.wifi.gov.mo/logout.php", 0);
			if(logout_page_content == null){
				return 0x804;
			}
			// The jump address is only logged; the success page below is requested whether or not
			// one was found.
			String redirectJumpUrl = parseJumpUrl(connector.lastUrl, logout_page_content);
			if(redirectJumpUrl != null ){
				Log.i(logTag, "inputJumpUrl="+redirectJumpUrl);
			}
			final String logout_url = "http://login.wifi.gov.mo/en/logout_success.php";
			String content = connector.getPage(logout_url, 0);
			// Any non-null body from the success page counts as logged out.
			if(content != null){
				return 0x3ee;
			}
		return 0x804;
	}

	/**
	 * Returns 1005 when the ping reply is the success JSON or the final connectivity test passes,
	 * 2053 on cancellation, 2023 when the ping gets no page, 2021 after opening a browser when no
	 * jump address is found, 2022 when the guest post gets no reply, and 2024 when the final test
	 * fails.
	 */
	@Override
	public int connectWithAccounts(Context context, String ssid, List<ClientAccount> accounts, AuthCancelToken cancelToken) {
		int errorCode = 0;
		if(cancelToken != null && cancelToken.isCancelled()) {
			Log.e(logTag, "认证被取消1");
			errorCode = 2053;
			return errorCode;
		}
		//直接访问ping页面智能判定是否有网
		final String ping_url = System.getProperty("wifisdk.probe", "http://ping.sdkvendor.example") + "/ping/check.html"; 
		String content = connector.getPage(ping_url, 0);

		if(content != null) {
			if(content != null && content.trim().equalsIgnoreCase("{\"result\":\"success\"}")) {
				errorCode = 1005;
			} else {
				// Any other reply is treated as a portal page: a refresh address is followed
				// first, otherwise the input field of the ping reply itself gives the jump
				// address.
				String redirectUrl = parseRefreshUrl(content);
				if(cancelToken != null && cancelToken.isCancelled()) {
					Log.e(logTag, "认证被取消2");
					errorCode = 2053;
					return errorCode;
				}
				String redirectJumpUrl = redirectUrl;
				if (redirectUrl != null) {
					// If this fetch returns null, redirectJumpUrl keeps the refresh address
					// itself, and that address is what gets loaded before the guest post.
					String webContent = connector.getPage(redirectUrl, 0);
					if (webContent != null) {
						redirectJumpUrl = parseJumpUrl(connector.lastUrl, webContent);
					}
				} else {
					redirectJumpUrl = parseJumpUrl(connector.lastUrl, content);
				}

				if (redirectJumpUrl != null) {
					if(cancelToken != null && cancelToken.isCancelled()) {
						Log.e(logTag, "认证被取消3");
						errorCode = 2053;
						return errorCode;
					}
					// The jump page's body is ignored; it is loaded before the guest post.
					connector.getPage(redirectJumpUrl, 0);
					String retVal = submitGuestLogin(connector);
					if (retVal != null) {
						// The welcome page's content is not checked; only the connectivity test
						// below decides success.
						String welcomeLocation = parseRefreshUrl(retVal);
						Log.i(logTag, "解析到的欢迎页地址："+welcomeLocation);
						connector.getPage(welcomeLocation, 0);
						//登陆之后的网络连接验证
						NetConnection netConnection = new NetConnection(network);
						// Runs on the Network this instance was built with; only a positive result
						// counts as success.
						int netWorkConn = netConnection.checkNetworkConnection();
						if(netWorkConn > 0) {
							errorCode = 1005;
							Log.i(logTag, "认证后验证网络成功");
						} else {
							errorCode = 2024;
						}
					} else {
						errorCode = 2022;
					}
				}  else {
					// With no jump address the ping reply goes to the browser helper together with
					// the SSID and the tag "brower".
					CommonUtils.openBrowser(context, content, ssid, "brower");
					errorCode = 2021;
				}
			}
		} else {
			errorCode = 2023;
		}
		return errorCode;
	}


	@Override
	public boolean isBusinessCanceled() {
		return cancelled;
	}

	@Override
	public int getAccountId() {
		return 0;
	}

}
