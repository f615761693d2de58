/*
 * Signs a device into a hotspot login portal with stored accounts, and signs it out again.
 * connectWithAccounts first fetches a check page, and a success JSON reply means the device is
 * already online. Otherwise the free SSID named in the code gets a one-step agree POST. Any other
 * SSID has its login form found and posted with each account in turn, until a network check passes
 * or 30 seconds go by. Along the way it saves the logout button's onClick target in preferences,
 * which logout reads, falling back to a fixed URL when none was saved.
 */
package com.evtatix.wifisdk.connect.jp;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.WifiConnectService;
import com.evtatix.wifisdk.connect.operate.FormBean;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

public class Wi2Authenticator implements WifiConnectService{
	private static final String tag=Wi2Authenticator.class.getSimpleName();
	/**
	 * Set to the id of the account currently being tried in connectWithAccounts.
	 */
	int accountId;
	private Network network;
	public Wi2Authenticator() {
		this(null);
	}
	public Wi2Authenticator(Network network) {
		this.network=network;
	}
	@Override
	public int getErrorCode() {
		return 0;
	}

	@Override
	public int logout(Context context) {
		int res=0;
		// This key is written by connectWithAccounts when it finds a logout button.
		String logoutUrl=WiFiinPreferences.getPreferenceString(context, "WITWO_LOGOUT_URL");
		// Unlike in connect, this client is built without the stored network.
		HttpClient client=new HttpClient(context);
		String logoutResp;
		if(!TextUtils.isEmpty(logoutUrl)){
			logoutResp=client.getPage(logoutUrl,0);
		}else{
			logoutUrl="https://service.wi2.ne.jp/wi2net/Logout/2";
			logoutResp=client.getPage(logoutUrl,0);
		}
		
		AppLog.debug(tag, "logout resp："+logoutResp);
		// Any non-null reply counts as success. Only a null reply gives 2052.
		if(logoutResp!=null){
			res=0;
		}else{
			res=2052;
		}
		
		return res;
	}

	@Override
	public int connectWithAccounts(Context context, String ssid,
			List<ClientAccount> accounts, AuthCancelToken authCancelToken) {
		int res=0;
		if(authCancelToken != null && authCancelToken.isCancelled()){ 
			res = 2053;
			Log.e(tag,"认证被取消1");
		}else{
			int flag=0;
			// A null or empty accounts list gives 2020 without any request being made.
			if (accounts != null && accounts.size() > 0) {
				HttpClient client=new HttpClient(context,network);
				String resHtml=client.getPage(System.getProperty("wifisdk.probe", "http://ping.connectivity-check.example") + "/ping/check.html",0);
				AppLog.debug(tag, "第一步："+resHtml);
				if(resHtml!=null && resHtml.length()>0){
					// Compared as exact JSON after trimming, ignoring case. Anything else, even
					// other JSON, is treated as a portal page.
					if(resHtml.trim().equalsIgnoreCase("{\"result\":\"success\"}")){
						res=1005;
					}else{
						if("Wi2_free".equalsIgnoreCase(ssid)){//wi2免费版
							Map<String,Object>p=new HashMap<String,Object>();
							p.put("agree", 1);
							String v=JsonUtils.mapToJson(p);
							if (authCancelToken != null && authCancelToken.isCancelled()) {
								res = 2053;
								Log.e(tag, "认证被取消2");
							} else {
								String responseStr = client.postData("https://service2.wi2.ne.jp/wi2free/login/auth_onetime", v);
								Log.e(tag, "first  way login response："
										+ responseStr);
								NetConnection nc=new NetConnection(network);
								if(nc.checkNetworkConnection()>0){
									res=1005;
								}else{
									res=2022;
								}
							}
							
						}else{
							// Looks for the form identified by "login" in the probe page. If there
							// is none, the result is 2023.
							FormBean form=UrlBuilder.findForm(resHtml,"login");
							if(form==null){
								res=2023;
							}else{
								
								if (authCancelToken != null && authCancelToken.isCancelled()){
									res = 2053;
									Log.e(tag, "认证被取消3");
								} else {
									// The form action is resolved against client.lastUrl, the last
									// URL the client loaded.
									String loginUrl=UrlBuilder.resolveUrl(form.getAction(), client.lastUrl);
									AppLog.debug(tag, "登录地址："+loginUrl);
									Map<String,String> params=form.getParams();
									if(params!=null && params.size()>=0){
										long startAuth=System.currentTimeMillis();
										for (ClientAccount account : accounts) {
											if (authCancelToken != null && authCancelToken.isCancelled()) {
												res = 2053;
												Log.e(tag, "认证被取消4");
												return res;
											} else {
												accountId = account.getId();
												// Only fields the form already has are filled, so a
												// form with none of id, username or pass is posted
												// with its own values.
												if (params.containsKey("id")) {
													params.put("id", account.getAccount());
												}
												if (params.containsKey("username")) {
													params.put("username",account.getAccount());
												}
												if (params.containsKey("pass")) {
													params.put("pass", account.getPassword());
												}
												FormBody p = client.toFormBody(params);
												String rloc = client.postFormNoRedirect(loginUrl, p, true, 0);
												Log.e(tag, "账号登录的结果：" + rloc);
												// The location returned by the post is resolved
												// against lastUrl and fetched, and that page is
												// searched for logout buttons.
												String res302=client.getPage(UrlBuilder.resolveUrl(rloc, client.lastUrl),0);
												Log.e(tag, "res302:"+res302);
												List<String> btnLStrs=UrlBuilder.getTagAttributes(res302,"button","class=\"btn-logout\"","onClick");
												
												AppLog.debug(tag, "get logoutUrl:"+btnLStrs);
												if(btnLStrs!=null && btnLStrs.size()>0){
													for(String bstr:btnLStrs){
														if(bstr.contains("Logout")){
															// The onClick value is expected to look like
															// name='url'. For example, in
															// "location.href='/net/Logout/2'" the '=' is at
															// index 13, and substring(15, length-1) drops the ='
															// and the closing quote to give "/net/Logout/2". The
															// length check requires at least one character
															// between them.
															int index=bstr.indexOf("=");
															if((index>0) && ((index+2)<(bstr.length()-1))){
																String l=bstr.substring(index+2,bstr.length()-1);
																AppLog.debug(tag, "get  location in button 'onClick' Attribute:"+l);
																if(l!=null && l.length()>0){
																	WiFiinPreferences.setPreferenceString(context, "WITWO_LOGOUT_URL",UrlBuilder.resolveUrl(l, client.lastUrl));
																}
															}
														}
													}
												}
												NetConnection nc=new NetConnection(network);
												if(nc.checkNetworkConnection()>0){
													// The account that reached the network is saved
													// under AuthAccountId, and the loop stops.
													WiFiinPreferences.setPreferenceInt(context, "AuthAccountId", account.getId());
													flag=1005;
													break;
												}else{
													long endTime=System.currentTimeMillis();
													// The 30 seconds count from before the first
													// account. The limit is checked only after a failed
													// check, so an attempt already under way always
													// finishes, and later accounts are skipped once the
													// time has passed.
													if(endTime-startAuth>30*1000){
														break;
													}else{
														continue;
													}
												}
											}
											
										}//end for
										// The result is 1005 only if some account passed the
										// network check. Otherwise it is 2022, including when the
										// time limit ended the loop.
										res = flag == 1005 ? 1005 : 2022;
										
									}else{
										CommonUtils.openBrowser(context, resHtml, ssid, "browser");
										res=2021;
									}
									
								}
								
								
							}
							
						}
						
					}
				}else{
					res=2023;
				}
			}else{
				res=2020;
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
