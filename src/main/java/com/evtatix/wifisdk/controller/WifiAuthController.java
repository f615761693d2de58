/*
 * Joins an Android Wi-Fi hotspot, gets login accounts from the SDK server or a local cache, runs
 * the captive-portal login chosen by the numeric apId, and later logs out. connectWifi runs
 * doConnectFlow, which queries the server, waits in waitForWifiConnect for the target SSID, then
 * calls runAuth for local and/or server accounts; runAuth dispatches to one run*Auth handler per
 * apId. The handlers and runAuth share the fields connectCode, parseResult, selectedAccountId and
 * boundNetwork, so calls on one instance must run one after another. Each step writes into stat
 * maps that connectWifi and disconnectWifi send as events and then clear. Results come back as
 * maps whose "code" entry is a status number, with 1005 for an authenticated session.
 */
package com.evtatix.wifisdk.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.google.gson.Gson;
import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.AuthConstants;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.event.EventUtils;
import com.evtatix.wifisdk.common.DeviceIdentity;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.common.NetworkUtils;
import com.evtatix.wifisdk.common.UserIdProvider;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.WifiConnector;
import com.evtatix.wifisdk.connect.chinanet.ChinaNetAuth;
import com.evtatix.wifisdk.connect.hkcsl.HkcslConnector;
import com.evtatix.wifisdk.connect.operate.CmccConnector;
import com.evtatix.wifisdk.connect.operate.DocomoLogin;
import com.evtatix.wifisdk.connect.operate.MobilePointLogin;
import com.evtatix.wifisdk.connect.operate.PortalAuth;
import com.evtatix.wifisdk.connect.operate.PortalLoginOperate;
import com.evtatix.wifisdk.connect.operate.TrueWifiOperate;
import com.evtatix.wifisdk.entity.Accounts;
import com.evtatix.wifisdk.entity.Address;
import com.evtatix.wifisdk.entity.ApAccount;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.entity.NotifyConnection;
import com.evtatix.wifisdk.entity.SDKServiceData;
import com.evtatix.wifisdk.entity.SuccessApAccount;
import com.evtatix.wifisdk.entity.SwitchClass;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-session state lives in fields; ssid and apId are public and never assigned here, so they
 * must be set before connectWifi, and the same instance should be used for disconnectWifi so
 * stored logout data and stats match.
 */
public class WifiAuthController {
	String tag = WifiAuthController.class.getSimpleName();
	private Context context=null;
	/**
	 * BSSID of the joined access point, lowercased and without colons; only the poll in
	 * waitForWifiConnect assigns it, and the server query in doConnectFlow runs before that wait,
	 * so that query sees null or a value from an earlier connection.
	 */
	private String apMacAddr=null;
	
	/**
	 * Target SSID compared by waitForWifiConnect, connectWifiAp and logoutPortal, and attached to
	 * every stats event.
	 */
	public String ssid="";
	/**
	 * Selects the handler in runAuth and prefixes the authTime preference key read by
	 * checkAuthWindow.
	 */
	public int apId=0;

	/**
	 * Cleared by connectWifi at the start of each connection; server-mode handlers set failed
	 * accounts and runAuth fills the success account, apid, token and user id.
	 */
	public NotifyConnection  notifyConnection = new NotifyConnection();
	/**
	 * Reset to 0 in doConnectFlow and whenever runAuth's state is not 1005; after a local login it
	 * is sent with the second server query.
	 */
	public int selectedAccountId = 0;//轮询鉴权成功的accountId
	/** 认证状态 */
	private int connectCode=0;
	/** 认证页面解析结果 */
	private boolean parseResult=false;

 	// 上传的数据统计记录
	private Map<String, Object> localStats = new HashMap<String, Object>();
	/**
	 * Server-account login stats, sent as ServerAccountConnect by connectWifi; localStats above
	 * works the same for local accounts.
	 */
	private Map<String, Object> serverStats = new HashMap<String, Object>();
	/**
	 * Server account retrieval stats, including the failure reason written by parseAuthStatus;
	 * sent as RetriveServerAccount.
	 */
	private Map<String, Object> retrieveStats = new HashMap<String, Object>();
	/**
	 * Written by logoutPortal when isLocal is true and sent only by connectWifi, so a local logout
	 * is reported with the next connection.
	 */
	private Map<String, Object> localLogoutStats = new HashMap<String, Object>();
	/**
	 * Written by logoutPortal when isLocal is false and sent by disconnectWifi.
	 */
	private Map<String, Object> serverLogoutStats = new HashMap<String, Object>();

	/**
	 * Optional; when null every cancellation check is skipped. It is handed to each connector and
	 * ServerController, and a cancelled token turns results here into 2053.
	 */
	private AuthCancelToken cancelToken = null;
	/**
	 * Leaves context null, so only methods that never touch context work on an instance built this
	 * way.
	 */
	public WifiAuthController() {}
	public WifiAuthController(Context context, AuthCancelToken cancelToken) {
		this.context = context;
		this.cancelToken = cancelToken;
	}

	/**
	 * 检查上次认证的时间，15分钟内返回1005，否则返回1010
	 * @param apid 热点ID
	 * @return 认证窗口状态码
	 */
	private int checkAuthWindow(Context context,int apid) {
		int status = 1010;
   		
		long newTime=System.currentTimeMillis();
		// Written by runAuth after a connectCode 1 or 2 login, under a key such as "1authTime" for
		// apId 1; 0 means no login was recorded.
		long lastTime = WiFiinPreferences.getPreferenceLong(context,apid+"authTime", 0);
		if(lastTime==0) {
			// 首次上网	
			AppLog.debug(tag, "lastTime == 0 直接返回1010");
		} else if (newTime - lastTime > 15 * 60 * 1000) {
			//超过15分钟
			AppLog.debug(tag, "(newTime-lastTime)>15*60*1000 直接返回1010");
		} else {
			AppLog.debug(tag, "(newTime-lastTime) <= 15*60*1000 直接返回1005");
			// Example: a login 10 minutes ago gives 600000 ms, under the 900000 ms limit, so 1005;
			// exactly 15 minutes also gives 1005 because the test is strictly greater.
			status = 1005;
		}
		return status;
	}
	/**
	 * Set true by connectWifiAp when the target is already current and by the poll in
	 * waitForWifiConnect; reset at the start of each wait.
	 */
	public boolean isConnAp=false;//true 已连接目标热点
	/**
	 * This class only ever assigns it null; connectors capture whatever value it holds at the
	 * moment they are constructed.
	 */
	Network boundNetwork=null;//boundNetwork not null表示成功绑定了wifi网络
	/**
	 * Non-null after the first bindWifiNetwork call, which makes later calls on this instance skip
	 * requestNetwork.
	 */
	private NetworkRequest networkRequest=null;
	/**
	 * 最多尝试30秒，直到成功连接上wifi
	 * @param psk      密码
	 * @param context  上下文
	 * @return 1007 成功  2016 失败  2053 取消
	 */
	private int waitForWifiConnect(String psk,Context context){
		// Starts at 2016 so that running out of passes or an exception returns failure.
		int connectState=2016;
		isConnAp=false;
		// Checked before connectWifiAp so a cancelled session never changes the system Wi-Fi
		// configuration.
		if(cancelToken!=null&&cancelToken.isCancelled()){
			return 2053;
		}
		connectWifiAp(ssid, psk);//执行连接
		Log.e(tag, "========connWifiAP out=======");
		boolean isBad=false;
		// Runs i = 0 to 30; each pass waits 1 s, plus another second once isConnAp is true, and i
		// == 30 leaves before waiting, so the plain budget is about 30 s.
		for (int i = 0; i <= 30; i++) {//尝试多次，直到成功，上限30S
			try {
				Log.e(tag, " i=" + i + "   isConnAp=" + isConnAp+"      bad="+isBad);
				if (isConnAp) {
					synchronized (this) {
						wait(1000);//等一秒
					}
					// isBad latches after a SecurityException so later passes skip bindWifiNetwork
					// and use only the SSID check; below API 23 that check is the only path.
					if (!isBad&&Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
						try {
							// Issues the network request only on the first call per instance;
							// later passes just re-read boundNetwork.
							bindWifiNetwork(this.context);
							// Because && binds tighter than ||, this passes either when
							// boundNetwork is set and getCurrentSsid matches, or when
							// getCurrentNetType matches whatever the binding.
							if (boundNetwork != null && ssid.equalsIgnoreCase(WifiConnector.getCurrentSsid(context))
									|| ssid.equalsIgnoreCase(WifiConnector.getCurrentNetType(context))) {
								// ACTION_AP_CONNECTED is broadcast on each of the three success
								// paths before 1007 is returned.
								Intent intent = new Intent(AuthConstants.ACTION_AP_CONNECTED);
								this.context.sendBroadcast(intent);
								connectState = 1007;
								break;//连接wifi成功，跳出循环
							}
						} catch (SecurityException e1) {
							// Drops any binding and falls back to the SSID comparison for this
							// pass.
							boundNetwork = null;
							Log.e(tag, "收到没有权限错误，执行旧的逻辑-->" + e1.toString());
							String ssid1 = WifiConnector.getCurrentNetType(context);
							if (ssid.equalsIgnoreCase(ssid1)) {
								Log.e(tag, "ip 获取成功，进入认证逻辑 isConnAp=" + isConnAp);
								Intent intent = new Intent(AuthConstants.ACTION_AP_CONNECTED);
								this.context.sendBroadcast(intent);
								connectState = 1007;
								break;
							}
							isBad = true;
						}
					}else{
						String ssid1 = WifiConnector.getCurrentNetType(context);
						if (ssid.equalsIgnoreCase(ssid1)) {
							Log.e(tag, "ip 获取成功，进入认证逻辑 isConnAp=" + isConnAp);
							Intent intent = new Intent(AuthConstants.ACTION_AP_CONNECTED);
							this.context.sendBroadcast(intent);
							connectState = 1007;
							break;
						}
					}
				}
				if(i==30){//表示超过30秒还没有成功加入或连接wifi，直接退出鉴权
					break;
				}
				// Cancellation is only noticed between passes, so it can take up to one wait of a
				// second plus any blocking call to take effect.
				if(cancelToken!=null&&cancelToken.isCancelled()){
					connectState = 2053;
					break;
				}
				synchronized (this) {
					wait(1000);
				}
				// Polls at i = 3, 6, ... 27, after that pass's wait; i = 30 leaves earlier, so
				// there are at most nine polls.
				if(i>=3&&i%3==0){//每隔3次主动查询一次当前连接的wifi
					WifiManager xwifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo xwifiInfo = xwifiManager.getConnectionInfo();
					if(xwifiInfo!=null){
						// getSSID wraps names in double quotes, which are stripped before the
						// case-insensitive compare.
						String xssid=xwifiInfo.getSSID().replace("\"", "");
						if(ssid.equalsIgnoreCase(xssid)){//已连上目标热点
							// Example: 00:1A:2B:3C:4D:5E becomes 001a2b3c4d5e; saveApInfo later
							// persists it.
							apMacAddr=xwifiInfo.getBSSID().replace(":", "").toLowerCase();
							isConnAp=true;
							Log.e(tag, "主动检测到了系统WiFi已经成功加载上了   i="+i);
						}else Log.e(tag, "主动检测到了系统WiFi加载失败 i="+i+"  xssid="+xssid);
					}
				}
			} catch (Exception e) {
				// Any exception, including InterruptedException from wait, ends the loop with the
				// current state, normally 2016.
				e.printStackTrace();
				Log.e(tag, e.toString());
				break;
			}
		}
		return connectState;
	}
	
	/**
	 * 封装open模式不加密WiFi的WifiConfiguration
	 * @param ssid
	 * @return
	 */
	private WifiConfiguration buildWifiConfig(String ssid){
		// Clearing every bitset and setting only KeyMgmt.NONE gives an open profile with no cipher
		// or protocol limits; WifiConfiguration expects the SSID in double quotes.
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		config.SSID = "\"" + ssid + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);//设置为open模式不加密
		return config;
	}
	
	/**
	 * 移动热点下线，返回下线页面
	 */
	private String runCmccLogout(){
		// Reads the three values stored by saveLogoutParams(1, ...); with no earlier login,
		// whatever the preferences return for missing keys is passed to logout.
		CmccConnector code = new CmccConnector(context, cancelToken, boundNetwork);
		String callback = WiFiinPreferences.getPreferenceString(context,"CMCC_KEY_logoffUrl");
		String authData = WiFiinPreferences.getPreferenceString(context,"CMCC_KEY_logoutReq");
		String CMCC_LOGOUT_userAgent = WiFiinPreferences.getPreferenceString(context,"cmcc_logout_userAgent");
		code.logout(context, callback, authData, CMCC_LOGOUT_userAgent);
		return code.getLogoutResponse();
	}

	/**
	 * Keys must match their readers: apid 1 keys are read by runCmccLogout, apid 2 keys by the
	 * ChinaUnicom branch of logoutPortal; apid 3 stores the user agent under chinaNetAuthClass,
	 * and any other apid stores nothing.
	 */
	private void saveLogoutParams(int apid, String logoutUrl, String postData, String userAgent){
		switch (apid) {
		case 1:
			WiFiinPreferences.setPreferenceString(context,"CMCC_KEY_logoffUrl", logoutUrl);
			WiFiinPreferences.setPreferenceString(context,"CMCC_KEY_logoutReq", postData);
			WiFiinPreferences.setPreferenceString(context, "cmcc_logout_userAgent", userAgent);
			break;
		case 2:
			WiFiinPreferences.setPreferenceString(context,"UNICOM_KEY_logoffUrl", logoutUrl);
			WiFiinPreferences.setPreferenceString(context,"UNICOM_LOGOUT_PARAMS", postData);
			WiFiinPreferences.setPreferenceString(context, "unicom_logout_userAgent", userAgent);
			break;
		case 3:
			WiFiinPreferences.setPreferenceString(context,"NET_KEY_logoffUrl", logoutUrl);
			WiFiinPreferences.setPreferenceString(context, "chinaNetAuthClass", userAgent);
			break;
		}
	}
	/**
	 * 绑定WiFi的网络
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void bindWifiNetwork(Context context){
		// Asks ConnectivityManager for a Wi-Fi network with internet capability; results arrive
		// asynchronously on a NetworkChangeCallback that holds this controller. requestNetwork can
		// throw SecurityException without the needed permission, which waitForWifiConnect catches.
		if(networkRequest==null){
			Log.e(tag, "=====bindWifiNetwork 被调用");
			networkRequest = new NetworkRequest.Builder().
					addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
					.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
					.build();
			ConnectivityManager connectivityManager=
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			connectivityManager.requestNetwork(networkRequest, new NetworkChangeCallback(this));
		}else{
			Log.e(tag, "=====bindWifiNetwork 已调用过");
		}
	}
	
	/**
	 * 移动热点鉴权
	 * @param context
	 * @param sz
	 * @param params
	 * @param isLocal
	 */
	private void runOperatorAuth(Context context,SDKServiceData sz,List<ClientAccount> params,boolean isLocal){
		// The connector gets boundNetwork as it is now, so a binding made later is not used by
		// this login.
		CmccConnector code = new CmccConnector(context,cancelToken,boundNetwork);
		// Local mode passes client accounts with null server accounts; server mode passes sz's
		// account list with null client accounts, so sz and its fields must be non-null in server
		// mode.
		if (isLocal) {
			localStats.put("LocalGetPortalTime",DeviceIdentity.getTime());
			connectCode = code.login(this.context,apId,ssid,null,params,false);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = code.login(this.context,apId,ssid,null,params,false);
			}
		} else {
			List<Accounts> accountsCps = sz.getFields().getAccounts();
			serverStats.put("ServerGetPortalTime",DeviceIdentity.getTime());
			connectCode = code.login(this.context,apId,ssid,accountsCps,null,false);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = code.login(this.context,apId,ssid,accountsCps,null,false);
			}
			// Only server mode records failed accounts on notifyConnection and sends them through
			// notifyFailedAccounts.
			notifyConnection.setFailedApAccount(code.getFailedAccounts());

		}
		String portalUrl = code.getPortalUrl();
		// parseResult is what reportLoginAbnormal checks when runAuth sees connectCode 0.
		parseResult = code.loginSuccess;

		if (isLocal) {
			localStats.put("LocalGetPortalUrl", portalUrl);
			localStats.put("LocalGetAccountCount",code.getLocalAccountCount());
			localStats.put("LocalUserAgent", code.userAgent);
			localStats.put("LocalConnectParseResult", parseResult);
		} else {
			serverStats.put("ServerGetAccountCount",code.getServerAccountCount());
			serverStats.put("ServerGetPortalUrl", portalUrl);
			serverStats.put("ServerUserAgent", code.userAgent);
			serverStats.put("ServerConnectParseResult", parseResult);
			List<ApAccount> failed = code.getFailedAccounts();
			int success   = code.getAccountId();
			notifyFailedAccounts(this.context,failed,success);//通知失败的ApAccount
		}

		if(connectCode == 1 || connectCode == 2){// 轮询成功
			selectedAccountId = code.getAccountId();
			// Logout data is always stored under the apid 1 keys, so apIds 4 and 7 share them; the
			// post data gets the user appended, e.g. "a=b" becomes "a=b&USER=u1".
			saveLogoutParams(1, code.getLogoffUrl(), code.getLogoutRequest()+"&USER="+code.getUserName(), code.userAgent);
		}
	}



	/**
	 *每次登录成功，通知失败帐号等信息给后台。
	 * @param failed
	 * @param success
	 */
	private void notifyFailedAccounts(Context context,List<ApAccount> failed,int success){
		// With a null failed list an empty list is sent, so the event always carries both keys;
		// the event gets its own list rather than the connector's.
		if(context!=null) {
			Map<String, Object> map = new HashMap<String, Object>();
			List<ApAccount> failedIdList = new ArrayList<ApAccount>();
			if (failed == null) {
				map.put("failedApAccount", failedIdList);
			} else {
				failedIdList.addAll(failed);
				map.put("failedApAccount", failedIdList);
			}
			map.put("successApAccount", success);
			EventUtils.saveEvent(context, "NotifyMessage", map);
		}
	}
	
	/**
	 * 电信鉴权
	 * @param sz
	 * @param params
	 * @param isLocal
	 */
	private void runChinaNetAuth(SDKServiceData sz,List<ClientAccount> params,boolean isLocal){
		// Same pattern as runOperatorAuth for apIds 3 and 6, but it stores no logout parameters
		// and records an empty portal URL.
		ChinaNetAuth cu = new ChinaNetAuth(context,cancelToken,boundNetwork);
		if (isLocal) {
			localStats.put("LocalGetPortalTime",DeviceIdentity.getTime());
			connectCode = cu.login(context,ssid,null,params);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = cu.login(context,ssid,null,params);
			}
		} else {
			List<Accounts> accountsCps = sz.getFields().getAccounts();
			serverStats.put("ServerGetPortalTime",DeviceIdentity.getTime());
			connectCode = cu.login(context,ssid,accountsCps,null);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = cu.login(context,ssid,accountsCps,null);
			}
			notifyConnection.setFailedApAccount(cu.getFailedAccounts());//轮询失败的账号
		}
		parseResult = cu.loginSuccess;
		if (isLocal) {
			localStats.put("LocalGetPortalUrl", "");
			localStats.put("LocalGetAccountCount",cu.getAccountCount());
			// parseResult is stored as the text "true" or "false" here, unlike the boolean stored
			// by runOperatorAuth.
			localStats.put("LocalConnectParseResult", parseResult + "");
		} else {
			serverStats.put("ServerGetAccountCount",cu.getAccountCount());
			serverStats.put("ServerGetPortalUrl", "");
			serverStats.put("ServerConnectParseResult", parseResult + "");
			notifyFailedAccounts(context,cu.getFailedAccounts(),cu.getAccountId());
		}

		if(connectCode == 1 || connectCode == 2){// 轮询成功
			selectedAccountId = cu.getAccountId();
		}
		Log.e(tag, "OperatorResult = " + parseResult+"  code = " + connectCode);
	}
	
	/** 记录轮询到的帐户信息 **/
	private void saveAuthAccount(boolean isLocal, int accountId) {
		// Type 1 marks a local account and 0 a server account; runAuth writes type 1 with id 0 for
		// connectCode 3.
		WiFiinPreferences.setPreferenceInt(context,"AuthAccountType", isLocal?1:0);
		WiFiinPreferences.setPreferenceInt(context, "AuthAccountId", accountId);
	}
	
	private void saveApInfo() {
		// reportLoginAbnormal and reportLogoutPortal read apMacAddr back from preferences, not
		// from the field.
		WiFiinPreferences.setPreferenceString(context,  "apMacAddr",apMacAddr);
		WiFiinPreferences.setPreferenceString(context,  "apID", apId + "");
	}
	
	/**
	 * 联通鉴权
	 * @param sz
	 * @param params
	 * @param isLocal
	 */
	private void runUnicomAuth(SDKServiceData sz,List<ClientAccount> params,boolean isLocal){
		// PortalAuth takes no context in its constructor, so context goes to each authenticate
		// call.
		PortalAuth pa = new PortalAuth(cancelToken,boundNetwork);
		if (isLocal) {
			localStats.put("LocalGetPortalTime",DeviceIdentity.getTime());
			connectCode = pa.authenticate(context,ssid,null,params);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = pa.authenticate(context,ssid,null,params);
			}
		} else {
			List<Accounts> accountsCps = sz.getFields().getAccounts();
			serverStats.put("ServerGetPortalTime",DeviceIdentity.getTime());
			connectCode = pa.authenticate(context,ssid,accountsCps,null);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = pa.authenticate(context,ssid,accountsCps,null);
			}
			notifyConnection.setFailedApAccount(pa.getApAccounts());

		}
		parseResult = pa.loggedIn;
		
		if (isLocal) {
			// The local count comes from getAccountIndex while the server count comes from
			// getAttemptCount.
			localStats.put("LocalGetAccountCount",pa.getAccountIndex());
			localStats.put("LocalConnectParseResult", parseResult + "");
		} else {
			serverStats.put("ServerGetAccountCount",pa.getAttemptCount());
			serverStats.put("ServerConnectParseResult",parseResult+"");
			notifyFailedAccounts(context,pa.getApAccounts(),pa.getAccountId());
		}
		
		if(connectCode == 1 || connectCode == 2){// 轮询成功
			selectedAccountId = pa.getAccountId();
			// Stores the referer URL as the logout URL and the form parameters as JSON post data
			// under the apid 2 keys.
			saveLogoutParams(2,pa.authURLReferer,
					JsonUtils.toJson(pa.formParams), pa.userAgent);
		}
	}
	
	
	/**
	 * 进行激活流程
	 * @return
	 */
	private SDKServiceData activateToLogin(){
		// 发送login接口
		Log.i(tag, "== activate To Login ==");
		// Logs in with the stored partner key and partner user id; doConnectFlow calls this after
		// parseAuthStatus returns 2028 and queries again only when the login status is 1.
		ServerController com = new ServerController(cancelToken);
		SDKServiceData login = com.login(context, WiFiinPreferences.getPreferenceString(context, "sdkpartnerkey"), WiFiinPreferences.getPreferenceString(context, "sdkpartneruserid"));
		Log.i(tag, "== activate To Login over==");
		return login;
	}
	
	//连接流程
	private Map<String, Object> doConnectFlow(String ac, String psk){
		// Reset so an account id from a previous session cannot reach this session's server query
		// or notifyConnection.
		selectedAccountId = 0;
		SDKServiceData sz = null;
		List<ClientAccount> authenticAccount = new ArrayList<ClientAccount>();
		boolean fromServer = false;

		// Server accounts are fetched before joining only when isMobileOrUnknownWifi holds;
		// otherwise sz stays null, fromServer stays false, and the flow takes the local-account
		// path.
		if(NetworkUtils.isMobileOrUnknownWifi(context)){
			ServerController so = new ServerController(cancelToken);
			retrieveStats.put("RetriveServerAccountStartTime",DeviceIdentity.getTime());
			// Account id 0 and timeout argument 10 here; the query after a local login passes
			// selectedAccountId and 15.
			sz = so.queryServiceDataWithTimeout(context, ac, apId,ssid,apMacAddr, 0,10);
			retrieveStats.put("RetriveServerAccountEndTime",DeviceIdentity.getTime());

			if (parseAuthStatus(sz) == 2028) {
				// 需要登录时先进行激活流程
				SDKServiceData loginSZ = activateToLogin();
				Log.i(tag, "activateToLogin 方法执行完毕");
				if (loginSZ != null) {
					Log.i(tag, "login != null");
					// -115 ends the flow with 2027, taking the message from the first query's
					// response rather than from loginSZ.
					if (loginSZ.getStatus() == -115) {
						Log.i(tag, "login.getStatus() == -115");
						retrieveStats.put("GetServerAccountFail", "登录失败，请重试");
						Map<String, Object> reStatus = new HashMap<String, Object>();
						reStatus.put("code", 2027);
						reStatus.put("msg", sz.getMsg());
						return reStatus;
					} else if (loginSZ.getStatus() == 1) {
						sz = so.queryServiceDataWithTimeout(context, ac, apId, ssid, apMacAddr, 0,10);
					}
				}
			}

			// 1008 means usable accounts were returned; 2014 (no response) falls through to the
			// local-account path; any other code ends the flow, with the server message added only
			// for 2009.
			int ast = parseAuthStatus(sz);
			if (ast == 1008) {
				retrieveStats.put("GetServerAccount", "success");
				fromServer = true;
			} else if(ast==2014){//服务器请求超时。
				retrieveStats.put("GetServerAccount", "fail");
			} else {
				retrieveStats.put("GetServerAccount", "fail");
				Map<String, Object> status = new HashMap<String, Object>();
				status.put("code",ast);
				if(ast==2009){
					status.put("msg",sz.getMsg());
				}
				return status;
			}
		}

		/** 尝试连接wifi */
		serverStats.put("ServerGetIpStartTime",DeviceIdentity.getTime());
		// Returns 1007, 2016 or 2053; anything but 1007 ends the flow, and a cancelled token
		// overrides the code with 2053.
		int waitForWifiStatus = waitForWifiConnect(psk,context);
		if (waitForWifiStatus != 1007) {
			//连接wifi失败，直接退出连接。
			serverStats.put("ServerGetIp", "fail");
			serverStats.put("ServerGetIpEndTime",DeviceIdentity.getTime());
			Map<String, Object> stat = new HashMap<String, Object>();
			if(cancelToken!=null&&cancelToken.isCancelled()){
				stat.put("code", 2053);
			}else stat.put("code", waitForWifiStatus);
			return stat;
		}
		if(cancelToken!=null&&cancelToken.isCancelled()){
			Map<String, Object> stat = new HashMap<String, Object>();
			stat.put("code", 2053);
			return stat;
		}
		// Saved only after the join succeeds, so the stored BSSID is the one the poll read during
		// this wait.
		saveApInfo();
		// Local path: log in with local accounts first, then ask the server again with the id of
		// the account that worked.
		if (!fromServer) {
			localStats.put("LocalGetIp", "success");
			localStats.put("LocalGetIpEndTime",DeviceIdentity.getTime());
			localStats.put("LocalGetAccountStartTime",DeviceIdentity.getTime());
			// A null or empty list ends the flow with 2020, or 2053 when the token is cancelled.
			authenticAccount = getLocalAccounts(apId);
			if (authenticAccount != null && authenticAccount.size() > 0) {
				localStats.put("LocalGetAccount", "success");
			} else {
				localStats.put("LocalGetAccount", "fail");
				// 直接跳出连接过程，返回本地没有账号错误状态
				Map<String, Object> st = new HashMap<String, Object>();
				if(cancelToken!=null&&cancelToken.isCancelled()){
					st.put("code", 2053);
					return st;
				}
				st.put("code", 2020);
				return st;
			}
			Log.e(tag, "=================getFirstAccount================");
			AppLog.debug(tag, "=================getFirstAccount=======1=========");
			// runAuth returns 1005 only for connectCode 1 to 4; any other state ends the flow with
			// that state.
			int localcode = runAuth(context,apId,sz,authenticAccount,true);//本地鉴权
			if (localcode == 1005){
				AppLog.debug(tag, "=================getFirstAccount========3========");
				localStats.put("LocalConnect", "success");
				localStats.put("LocalAccountConnectEndTime",DeviceIdentity.getTime());
			} else {
				AppLog.debug(tag, "=================getFirstAccount========2========");
				localStats.put("LocalConnect", "fail");
				localStats.put("LocalAccountConnectEndTime",DeviceIdentity.getTime());
				Map<String, Object> st = new HashMap<String, Object>();
				st.put("code", localcode);
				return st;
			}
			retrieveStats.put( "RetriveServerAccountStartTime",DeviceIdentity.getTime());
			ServerController com = new ServerController(cancelToken);
			// selectedAccountId now holds the local account that succeeded, or 0 after connectCode
			// 3 or 4, which no handler records.
			SDKServiceData authSZ = com.queryServiceDataWithTimeout(context, ac, apId, ssid, apMacAddr, selectedAccountId,15);
			retrieveStats.put("RetriveServerAccountEndTime",DeviceIdentity.getTime());
			int code = parseAuthStatus(authSZ);
			if (code == 2028) {
				// 需要登录时先进行激活流程
				SDKServiceData loginSZ = activateToLogin();
				Log.i(tag, "activateToLogin 方法执行完毕");
				if (loginSZ != null) {
					Log.i(tag, "login != null");
					if (loginSZ.getStatus() == -115) {
						Log.i(tag, "login.getStatus() == -115");
						retrieveStats.put( "GetServerAccountFail", loginSZ.getMsg());
						authSZ = loginSZ;
					} else if (loginSZ.getStatus() == 1) {
						// 激活成功之后调用queryAuthAccount接口
						authSZ = com.queryServiceDataWithTimeout(context, ac, apId, ssid, apMacAddr, selectedAccountId,15);
					}
				}
			}
			sz = authSZ;
			int ast = parseAuthStatus(authSZ);
			boolean logoutSuccess = false;
			// Unless connectCode is 3, the local portal session is logged out, using ssid as the
			// operator name; logoutPortal returns false when the device still passes the
			// connectivity check on the same SSID.
			if (connectCode != 3) {
				logoutSuccess = logoutPortal(ssid, true);
			}
			// Outcomes: still online with server accounts returns 1005 and lists every server
			// account as failed; any status other than 1008 is returned; only 1008 after a
			// successful logout, or with connectCode 3, continues to the server login below.
			if (connectCode != 3 && !logoutSuccess && ast == 1008) {
				// 本地鉴权成功且未下线，服务端账号全部记入失败账号后直接返回成功
				retrieveStats.put("GetServerAccount", "success");
				List<ApAccount> apAccount = new ArrayList<ApAccount>();
				List<Accounts> accountlist = authSZ.getFields().getAccounts();
				// Each server account becomes an ApAccount with empty error and msg fields.
				for (Accounts accounts : accountlist) {
					ApAccount ac2 = new ApAccount();
					ac2.setAccountId(accounts.getId());
					ac2.setPassword(accounts.getPassword());
					ac2.setError("");
					ac2.setMsg("");
					apAccount.add(ac2);
				}
				notifyConnection.setFailedApAccount(apAccount);
				Map<String, Object> st = new HashMap<String, Object>();
				st.put("code", 1005);
				return st;
			} else {//直接退出返回鉴权结果。
				// Both branches below return the server status, with its message added for 2009
				// and 2015; they differ only in the logout result.
				if (logoutSuccess && ast != 1008) {
					retrieveStats.put("GetServerAccount", "fail");
					Map<String, Object> st = new HashMap<String, Object>();
					st.put("code", ast);
					if(ast==2009||ast==2015){
						st.put("msg", authSZ.getMsg());
					}
					return st;
				} else if (!logoutSuccess && ast != 1008) {
					retrieveStats.put("GetServerAccount", "fail");
					Map<String, Object> st = new HashMap<String, Object>();
					st.put("code", ast);
					if(ast==2009||ast==2015){
						st.put("msg", authSZ.getMsg());
					}
					return st;
				}
			}
		}
		// Reached from the fromServer path, or from the local path with status 1008; sz then holds
		// the server accounts.
		serverStats.put("ServerGetIp", "success");
		serverStats.put("ServerGetIpEndTime",DeviceIdentity.getTime());
		//服务端鉴权
		int connect = runAuth(context,apId,sz,authenticAccount,false);
		if (connect == 1005){
			serverStats.put("ServerConnect", "success");
			serverStats.put("ServerAccountConnectEndTime",DeviceIdentity.getTime());
		}
		else {
			serverStats.put("ServerConnect", "fail");
			serverStats.put("ServerAccountConnectEndTime",DeviceIdentity.getTime());
		}
		Map<String, Object> stc= new HashMap<String, Object>();
		// connectCode 3 replaces the result with checkAuthWindow: 1005 within 15 minutes of the
		// last 1 or 2 login on this apId, otherwise 1010.
		if(connectCode==3) stc.put("code", checkAuthWindow(context,apId));
		else stc.put("code", connect);
		return stc;
	}
	
	/**
	 * 香港CSL鉴权
	 * @param sz
	 * @param params
	 * @param isLocal
	 */
	private void runHkcslAuth(SDKServiceData sz,List<ClientAccount> params,boolean isLocal){
		// Same pattern as runChinaNetAuth, with an extra false flag passed to login, and no logout
		// parameters stored.
		HkcslConnector cu = new HkcslConnector(context,cancelToken,boundNetwork);
		if (isLocal) {
			localStats.put("LocalGetPortalTime",DeviceIdentity.getTime());
			connectCode = cu.login(context,ssid,null,params,false);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = cu.login(context,ssid,null,params,false);
			}
		} else {
			List<Accounts> accountsCps = sz.getFields().getAccounts();
			serverStats.put("ServerGetPortalTime",DeviceIdentity.getTime());
			connectCode = cu.login(context,ssid,accountsCps,null,false);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = cu.login(context,ssid,accountsCps,null,false);
			}
			notifyConnection.setFailedApAccount(cu.getFailedAccounts());//轮询失败的账号

		}
		parseResult = cu.loginSuccess;
		if (isLocal) {
			localStats.put("LocalGetAccountCount", cu.getLocalAccountCount());
			localStats.put("LocalConnectParseResult", parseResult +"");
		} else {
			serverStats.put("ServerGetAccountCount",cu.getServerAccountCount());
			serverStats.put("ServerConnectParseResult", parseResult +"");
			notifyFailedAccounts(context,cu.getFailedAccounts(),cu.getAccountId());
		}
		if(connectCode == 1 || connectCode == 2){// 轮询成功
			selectedAccountId = cu.getAccountId();
		}
	}


	/**
	 * 解析结果标记为真时，上报当前认证页面及位置信息。
	 */
	private void reportLoginAbnormal(){
		// Runs only when the handler's flag is true; the page comes from the response_info
		// preference, and the address is one string joining province, city, district, street and
		// street number with no separators.
		if(parseResult) {
			Address address=CommonUtils.getAddress(context);
			String abnormalPage=WiFiinPreferences.getPreferenceString(context,"response_info");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("LoginAbnormalPortalPage",abnormalPage);//异常页面
			map.put("LoginAbnormalPortalApMac",WiFiinPreferences.getPreferenceString(context,"apMacAddr"));
			map.put("ApName",ssid);
			map.put("LoginAbnormalPortalLatitude",String.valueOf(address.getLatitude()));
			map.put("LoginAbnormalPortalLongitude",String.valueOf(address.getLongitude()));
			map.put("Province",address.getProvince());
			map.put("City",address.getCity());
			map.put("LoginAbnormalPortalAddress",
					address.getProvince()+address.getCity()+address.getDistrict()+address.getStreet()+address.getStreetNumber());
			EventUtils.saveEvent(context,"LoginAbnormalPortalPage", map);
		}
	}

	/**
	 * 0000docomo 热点鉴权
	 * @param sz
	 * @param params
	 * @param isLocal
	 */
	private void runDocomoAuth(SDKServiceData sz,List<ClientAccount> params,boolean isLocal){
		DocomoLogin cu = new DocomoLogin(context,cancelToken,boundNetwork);
		if (isLocal) {
			localStats.put("LocalGetPortalTime",DeviceIdentity.getTime());
			connectCode = cu.login(context, apId, ssid, null, params, false);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = cu.login(context, apId, ssid, null, params, false);
			}
		} else {
			List<Accounts> accountsCps = sz.getFields().getAccounts();
			serverStats.put("ServerGetPortalTime",DeviceIdentity.getTime());
			connectCode = cu.login(context, apId, ssid, accountsCps, null, false);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = cu.login(context, apId, ssid, accountsCps, null, false);
			}
			notifyConnection.setFailedApAccount(cu.getApAccounts());
		}
		// parseResult comes from needsRetry here, so reportLoginAbnormal follows that flag for
		// apId 811.
		parseResult = cu.needsRetry;
		if (isLocal) {
			localStats.put("LocalGetAccountCount",cu.getClientIndex());
			localStats.put("LocalConnectParseResult", String.valueOf(parseResult));
		} else {
			serverStats.put("ServerGetAccountCount",cu.getAccountIndex());
			serverStats.put("ServerConnectParseResult", String.valueOf(parseResult));
			notifyFailedAccounts(context,cu.getApAccounts(),cu.getAccountId());
		}
		if(connectCode == 1 || connectCode == 2){// 轮询成功
			selectedAccountId = cu.getAccountId();
		}
	}

	/**
	 * 上报下线抓取数据
	 * @param response
	 */
	private void reportLogoutPortal(String response,String response_key){
		// Skips null or empty pages; response_key names the event, so logoutPortal can report two
		// pages under different names.
		if(response!=null&&response.length()>0){
			Address address=CommonUtils.getAddress(context);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("LogoutPortalApMac",WiFiinPreferences.getPreferenceString(context,"apMacAddr"));
			map.put("LogoutPortalLatitude",String.valueOf(address.getLatitude()));
			map.put("LogoutPortalLongitude",String.valueOf(address.getLongitude()));
			map.put("ApName",ssid);
			map.put("Province",address.getProvince());
			map.put("City",address.getCity());
			map.put("LogoutPortalAddress",
					address.getProvince()+address.getCity()+address.getDistrict()+address.getStreet()+address.getStreetNumber());
			map.put("LogoutPortalPage",response);//下线页面
			EventUtils.saveEvent(context,response_key, map);
		}
	}

	/**
	 * mobilepoint 热点鉴权
	 * @param sz
	 * @param params
	 * @param isLocal
	 */
	private void runMobilePointAuth(SDKServiceData sz,List<ClientAccount> params,boolean isLocal){
		// Same shape as runDocomoAuth, using MobilePointLogin for apId 812 and needsRetry as the
		// flag.
		MobilePointLogin cu = new MobilePointLogin(context,cancelToken,boundNetwork);
		if (isLocal) {
			localStats.put("LocalGetPortalTime",DeviceIdentity.getTime());
			connectCode = cu.login(context, apId, ssid, null, params, false);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = cu.login(context, apId, ssid, null, params, false);
			}
		} else {
			List<Accounts> accountsCps = sz.getFields().getAccounts();
			serverStats.put("ServerGetPortalTime",DeviceIdentity.getTime());
			connectCode = cu.login(context, apId, ssid, accountsCps, null, false);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = cu.login(context, apId, ssid, accountsCps, null, false);
			}
			notifyConnection.setFailedApAccount(cu.getApAccounts());
		}
		parseResult = cu.needsRetry;
		
		if (isLocal) {
			localStats.put("LocalGetAccountCount",cu.getClientIndex());
			localStats.put("LocalConnectParseResult", String.valueOf(parseResult));
		} else {
			serverStats.put("ServerGetAccountCount",cu.getAccountIndex());
			serverStats.put("ServerConnectParseResult", String.valueOf(parseResult));
			notifyFailedAccounts(context,cu.getApAccounts(),cu.getAccountId());
		}
		
		if(connectCode == 1 || connectCode == 2){// 轮询成功
			selectedAccountId = cu.getAccountId();
		}
	}

	/**
	 * dtac 热点鉴权入口
	 * @param sz
	 * @param params
	 * @param isLocal
	 */
	private void runDtacAuth(SDKServiceData sz,List<ClientAccount> params,boolean isLocal){
		// Handler for apId 661; parseResult comes from loginSuccess.
		PortalLoginOperate cu = new PortalLoginOperate(context,cancelToken,boundNetwork);
		if (isLocal) {
			localStats.put("LocalGetPortalTime",DeviceIdentity.getTime());
			connectCode = cu.login(context, apId, ssid, null, params, false);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = cu.login(context, apId, ssid, null, params, false);
			}
		} else {
			List<Accounts> accountsCps = sz.getFields().getAccounts();
			serverStats.put("ServerGetPortalTime",DeviceIdentity.getTime());
			connectCode = cu.login(context, apId, ssid, accountsCps, null, false);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = cu.login(context, apId, ssid, accountsCps, null, false);
			}
			notifyConnection.setFailedApAccount(cu.getApAccounts());
		}
		parseResult = cu.loginSuccess;
		if (isLocal) {
			localStats.put("LocalGetAccountCount",cu.getClientIndex());
			localStats.put("LocalConnectParseResult", String.valueOf(parseResult));
		} else {
			serverStats.put("ServerGetAccountCount",cu.getAccountIndex());
			serverStats.put("ServerConnectParseResult", String.valueOf(parseResult));
			notifyFailedAccounts(context,cu.getApAccounts(),cu.getAccountId());
		}
		if(connectCode == 1 || connectCode == 2){// 轮询成功
			selectedAccountId = cu.getAccountId();
		}
	}

	/**
	 * TRUEWIFI 热点鉴权入口
	 * @param sz
	 * @param params
	 * @param isLocal
	 */
	private void runTrueWifiAuth(SDKServiceData sz,List<ClientAccount> params,boolean isLocal){
		// Handler for apId 663, same shape as runDtacAuth.
		TrueWifiOperate cu = new TrueWifiOperate(context,cancelToken,boundNetwork);
		if (isLocal) {
			localStats.put("LocalGetPortalTime",DeviceIdentity.getTime());
			connectCode = cu.login(context, apId, ssid, null, params, false);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = cu.login(context, apId, ssid, null, params, false);
			}
		} else {
			List<Accounts> accountsCps = sz.getFields().getAccounts();
			serverStats.put("ServerGetPortalTime",DeviceIdentity.getTime());
			connectCode = cu.login(context, apId, ssid, accountsCps, null, false);
			if(connectCode==-3){//直接报获取portalUrl地址失败，重试一次。
				connectCode = cu.login(context, apId, ssid, accountsCps, null, false);
			}
			notifyConnection.setFailedApAccount(cu.getApAccounts());
		}
		parseResult = cu.loginSuccess;
		if (isLocal) {
			localStats.put("LocalGetAccountCount",cu.getClientIndex());
			localStats.put("LocalConnectParseResult", String.valueOf(parseResult));
		} else {
			serverStats.put("ServerGetAccountCount",cu.getAccountIndex());
			serverStats.put("ServerConnectParseResult", String.valueOf(parseResult));
			notifyFailedAccounts(context,cu.getApAccounts(),cu.getAccountId());
		}
		if(connectCode == 1 || connectCode == 2){// 轮询成功
			selectedAccountId = cu.getAccountId();
		}
	}


	/**
	 * 按热点ID进行鉴权
	 * @param context
	 * @param apId 1、4、7:移动  2:联通  3、6:电信  101:CSL  661:dtac  663:TRUEWIFI  811:0000docomo  812:mobilepoint
	 * @param sz
	 * @param params
	 * @param isLocal
	 * @return
	 */
	public int runAuth(Context context,int apId,SDKServiceData sz,List<ClientAccount> params,boolean isLocal){
		// Cleared first, so an apId with no handler leaves it false and no abnormal page is
		// reported.
		parseResult = false;
		// An apId outside these cases runs no handler, and the mapping below then reads
		// connectCode as the previous call left it.
		switch(apId){
			case 1:
			case 4:
			case 7:
				runOperatorAuth(context,sz,params,isLocal);
				break;
			case 3:
				runChinaNetAuth(sz,params,isLocal);
				// Only apId 3 records this marker; apId 6 shares the handler without it.
				WiFiinPreferences.setPreferenceString(this.context, "ChinaNet_auth_class", "wifiin");
				break;
			case 6:
				runChinaNetAuth(sz,params,isLocal);
				break;
			case 2:
				runUnicomAuth(sz,params,isLocal);
				break;
			case 101:
				runHkcslAuth(sz,params,isLocal);
				break;
			case 811:
                runDocomoAuth(sz,params,isLocal);
				break;
			case 812:
				runMobilePointAuth(sz,params,isLocal);
				break;
			case 661:
				runDtacAuth(sz,params,isLocal);
				break;
			case 663:
				runTrueWifiAuth(sz,params,isLocal);
				break;
		}
		// The default 2022 also covers any connectCode not listed below.
		int state=2022;

		// Mapping from connectCode: -9 gives 2053, -1 gives 2021, -2 gives 2022, -3 (still -3
		// after the retry) gives 2023, 0 gives 2024 plus an abnormal-page report, -5 gives 2025,
		// and 1 to 4 give 1005; the server branch mirrors this.
		if (isLocal) {
			if(connectCode == -9){
				localStats.put("localAuthCancel","true");
				state=2053;
			}else if (connectCode == -1) {
				localStats.put("LocalGetPortal", "success");
				localStats.put("LocalParsePortal","fail");
				state=2021;
			} else if (connectCode == -2) {
				localStats.put("LocalGetPortal", "success");
				localStats.put("LocalParsePortal", "success");
				localStats.put("LocalRequestAuthorize","fail");
				state=2022;
			} else if (connectCode == -3) {
				localStats.put("LocalGetPortal", "fail");
				state=2023;
			} else if (connectCode == 0) {
				localStats.put("LocalGetPortal", "success");
				localStats.put("LocalParsePortal", "success");
				localStats.put("LocalRequestAuthorize","success");
				localStats.put("LocalMatchTargetNetwork", "success");
				localStats.put("LocalPingBaidu", 0);
				state=2024;
				reportLoginAbnormal();
			} else if (connectCode == -5) {
				localStats.put("LocalGetPortal", "success");
				localStats.put("LocalParsePortal", "success");
				localStats.put("LocalRequestAuthorize","success");
				localStats.put("LocalMatchTargetNetwork", "fail");
				state=2025;
			}else if (connectCode == 1 
						|| connectCode == 2  
						|| connectCode == 3
						|| connectCode == 4){//1、3时pingRet记为1，2、4时记为2
				// Example: connectCode 3 records ping result 1, connectCode 4 records 2.
				int pingRet = 0; 
				if(connectCode == 1 || connectCode == 3){
					pingRet =1; 
				}else{
					pingRet =2; 
				}
				localStats.put("LocalGetPortal", "success");
				localStats.put("LocalParsePortal", "success");
				localStats.put("LocalRequestAuthorize","success");
				localStats.put("LocalPingBaidu", pingRet);
				localStats.put("LocalMatchTargetNetwork", "success");
				state=1005;
			}
		} else {

			if(connectCode == -9){//轮询过程中用户取消连接。
				serverStats.put("ServerAuthCancel","true");
				state=2053;
			}else if (connectCode == -1) {
				serverStats.put("ServerGetPortal", "success");
				serverStats.put("ServerParsePortal","fail");
				state=2021;
			} else if (connectCode == -2) {
				serverStats.put("ServerGetPortal", "success");
				serverStats.put("ServerParsePortal", "success");
				serverStats.put("ServerRequestAuthorize","fail");
				state=2022;
			}else if (connectCode == -3) {
				serverStats.put("ServerGetPortal", "fail");
				state=2023;
			} else if (connectCode == 0) {
				serverStats.put("ServerGetPortal", "success");
				serverStats.put("ServerParsePortal", "success");
				serverStats.put("ServerRequestAuthorize","success");
				serverStats.put("ServerMatchTargetNetwork", "success");
				serverStats.put("ServerPingBaidu", 0);
				state=2024;
				reportLoginAbnormal();
			}else if (connectCode == -5) {
				serverStats.put("ServerGetPortal", "success");
				serverStats.put("ServerParsePortal", "success");
				serverStats.put("ServerRequestAuthorize","success");
				serverStats.put("ServerMatchTargetNetwork", "fail");
				state=2025;
			}else  if (connectCode == 1 
							|| connectCode == 2  
							|| connectCode == 3 
							|| connectCode == 4){//1、3时pingRet记为1，2、4时记为2
				int pingRet;
				if(connectCode == 1 || connectCode == 3){
					pingRet =1;
				}else {
					pingRet =2;
				}
				// Only in server mode, and only with a bound network on API 23 or higher, is
				// success reported for that network.
				if(this.boundNetwork!=null&&android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M){
					WifiConnector.reportConnectivity(context, boundNetwork);
				}//鉴权成功后上报网络连通

				serverStats.put("ServerGetPortal", "success");
				serverStats.put("ServerParsePortal", "success");
				serverStats.put("ServerRequestAuthorize","success");
				serverStats.put("ServerPingBaidu", pingRet);
				serverStats.put("ServerMatchTargetNetwork", "success");
				state=1005;
			}
		}
		
		Log.e(tag, "longin==>name=" + " isLocal="+isLocal+" code="+connectCode);
		// Only 1 and 2 refresh the authTime read by checkAuthWindow; 3 saves a local type with id
		// 0 and leaves the timestamp alone.
		if (connectCode == 1 || connectCode == 2) {
			WiFiinPreferences.setPreferenceLong(context,apId+"authTime", System.currentTimeMillis());
			if (isLocal) {
				saveAuthAccount(true, selectedAccountId);
			} else {
				saveAuthAccount(false, selectedAccountId);
			}
		} else if (connectCode == 3) {
			saveAuthAccount(true, 0);
		}

		// On success the server result carries selectedAccountId; on failure the id is zeroed and
		// the server result carries 0; local results set only the local flag.
		if(state==1005){
			if(!isLocal){
				SuccessApAccount sac=new SuccessApAccount();
				sac.setAccountId(selectedAccountId);
				notifyConnection.setSuccessApAccount(sac);
				notifyConnection.setLocal(0);
			}else{
				notifyConnection.setLocal(1);
			}
		}else{
			selectedAccountId=0;
			if(!isLocal){
				SuccessApAccount sac=new SuccessApAccount();
				sac.setAccountId(0);
				notifyConnection.setSuccessApAccount(sac);
				notifyConnection.setLocal(0);
			}else{
				notifyConnection.setLocal(1);
			}
		}
		// Set for every outcome; the token and user id are read with this.context, not the context
		// parameter.
		notifyConnection.setApid(apId);
		notifyConnection.setSdk(0);
		notifyConnection.setOs(0);
		notifyConnection.setClientVersion("2.7.20");
		notifyConnection.setRecordTime(DeviceIdentity.getTime());
		notifyConnection.setToken(WiFiinPreferences.getPreferenceString(this.context,"STRING_TOKEN"));
		notifyConnection.setUserId(UserIdProvider.getUserId(this.context));
		return state;
	}
	
	
	/**
	 * 返回热点ID
	 *
	 * @param wifiManager
	 *            wifi管理器
	 * @param ssid
	 *            wifi名称
	 * @return wifi热点id
	 */
	public int findNetworkId(WifiManager wifiManager, String ssid,String capabilities) {
		// -1 means no saved configuration matched both the SSID and the capability string;
		// connectWifiAp then adds a new profile.
		WifiConfiguration wifiConfiguration = 
				WifiConnector.findConfiguredNetwork(ssid, capabilities, wifiManager);
		if (wifiConfiguration != null) {
			return wifiConfiguration.networkId;
		}
		return -1;
	}
	
	/**
	 * 将SDKServiceData对象解析为认证状态与异常状态
	 *
	 * @param sz
	 *            SDKServiceDatea對象
	 * @return 认证状态与异常状态
	 */
	public int parseAuthStatus(SDKServiceData sz) {
		// Each failure also records a reason in retrieveStats. Mapping: null gives 2014, -6 gives
		// 2006, -66 gives 2030, -503 or -508 give 2010, -506 gives 2009, -507 gives 2008, -510
		// gives 2031, -512 gives 2051, -5 gives 2028, -115 gives 2027, 123456 gives 2053, any
		// other status but 1 gives 2015.
		int returnCode;
		if (sz == null) {
			retrieveStats.put("GetServerAccountFail","请求超时，当前网络异常");
			returnCode=2014;
		} else if (-6 == sz.getStatus()) {
			retrieveStats.put("GetServerAccountFail","该设备不被支持");
			returnCode = 2006;
		}else if(-66 == sz.getStatus()){
			retrieveStats.put("GetServerAccountFail","该设备不被支持");
			returnCode=2030;
		} else if (-503 == sz.getStatus() || -508 == sz.getStatus()) {//当前人数太多
			retrieveStats.put("GetServerAccountFail","当前人数太多");
			returnCode = 2010;
		} else if (-506 == sz.getStatus()) {
			retrieveStats.put("GetServerAccountFail","对方服务器不允许发送账号");
			returnCode = 2009;
		} else if (-507 == sz.getStatus()) {//license发放完毕，直接返回异常
			retrieveStats.put("GetServerAccountFail","license已发放完毕稍后重试");
			returnCode = 2008;
		} else if (-510 == sz.getStatus()) {
			retrieveStats.put("GetServerAccountFail","确认是否开卡接口发生异常");
			returnCode = 2031;//卡接口异常
		} else if (-512 == sz.getStatus()) {
			retrieveStats.put("GetServerAccountFail","时长已用完");
			returnCode=2051;
		} else if(-5 == sz.getStatus()){
			retrieveStats.put("GetServerAccountFail","登录失败，请重试");
			returnCode=2028;
		} else if (-115 == sz.getStatus()){
			retrieveStats.put("GetServerAccountFail", sz.getMsg());
			returnCode=2027;
		} else if (123456==sz.getStatus()) {
			retrieveStats.put("GetServerAccountFail", sz.getMsg());
			returnCode=2053;
		} else if (1 != sz.getStatus()) {
			retrieveStats.put("GetServerAccountFail",sz.getMsg());
			returnCode = 2015;
		} else {
			// Status 1 becomes 1008 only when the first account has a non-empty name and password;
			// an account with an empty password, an empty list or a null list gives 2026.
			String userName = null;
			String password = null;
			if (sz.getFields() != null && sz.getFields().getAccounts() != null) {
				List<Accounts> accountList = sz.getFields().getAccounts();
				if (accountList.size() > 0) {
					userName = accountList.get(0).getAccount();
					password = accountList.get(0).getPassword();
				}
			}
			if (userName == null || password == null || userName.length() == 0
					|| password.length() == 0) {
				returnCode = 2026;
			} else {
				returnCode = 1008;
			}
		}

		return returnCode;
	}

	/***
	 * 请求服务端账号下线接口
	 * 
	 * @param isLocal
	 */
	public SDKServiceData requestLogout(boolean isLocal,Context context) {
		// Local mode sends nothing and returns null; server mode also returns null if building or
		// sending the request throws.
		SDKServiceData sz = null;
		Map<String, Object> parameterMap = null;
		if (!isLocal) {
			try {
				parameterMap = new HashMap<String, Object>();
				parameterMap.put("userId", UserIdProvider.getUserId(context));
				parameterMap.put("token", WiFiinPreferences.getPreferenceString(context,"STRING_TOKEN"));
				parameterMap.put("time", DeviceIdentity.getTime());
				parameterMap.put("clientVersion", "2.7.20");
				parameterMap.put("os", 0);
				String authJson = JsonUtils.toJson(parameterMap);
				// Built with the no-argument constructor, so this request ignores cancelToken.
				ServerController server = new ServerController();
				sz = server.logout(authJson);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(tag, "logout error "+e.toString());
			}
		}
		return sz;
	}
	
	/**
	 * 获取本地账号信息
	 * 
	 * @param apid
	 *            本地网络热点ID
	 * @return 本地账号信息
	 */

	public List<ClientAccount> getLocalAccounts(int apid) {
		// Cache keys: packageName plus apid holds the expiry in ms, and the same key plus "A"
		// holds the encoded JSON; package p with apid 1 uses "p1" and "p1A".
		String keyver = context.getPackageName() + String.valueOf(apid);
		Map<String, String> map = CommonUtils.loadMap("version");
		long time = 0;
		if (map.containsKey(keyver)){
			// A non-numeric stored value makes Long.valueOf throw NumberFormatException.
			time = Long.valueOf(map.get(keyver));
		}
		Log.i(tag, "======nextTime=" + time);
		long timeMillis = System.currentTimeMillis();
		Log.i(tag, "timeMillis=" + timeMillis);
		List<ClientAccount> localAccount=null;
		// Example: a lock time of 300 s saved at time T means reads before T + 300000 ms use the
		// cache and later reads fetch accounts again.
		if (timeMillis < time) {
			Log.i(tag, "======1=======");
			String localAccountInfo = map.get(keyver + "A");
			if(localAccountInfo != null && localAccountInfo.length()>0){
				String deaccount = CommonUtils.decode(localAccountInfo, false);
				Gson gson = new Gson();
				// An empty cache entry, or JSON that holds null, leaves localAccount null, which
				// doConnectFlow turns into 2020.
				localAccount = gson.fromJson(deaccount,new AccountListToken(this).getType());
			}
 			if(localAccount==null){
 				AppLog.info(tag, "缓存的本地账号 空了");
			}else AppLog.info(tag,localAccount.toString());
		} else {
			Log.i(tag, "======0=======");
			// A fresh read resets the expiry, rewrites both cache entries and stores the list in
			// the switch config; logging calls toString on the list, so a null result throws here.
			localAccount =CommonUtils.getClientAccounts(context,apid);
			SwitchClass sw=CommonUtils.getSwitchConfig(context);
			// 保存下次查询时间和查询结果
			int localAccountLockTime = sw.getLocalAccountLockTime();
			String info =JsonUtils.toJson(localAccount);
			info = CommonUtils.encode(info, false);
			map.put(keyver, String.valueOf(System.currentTimeMillis() + localAccountLockTime * 1000));
			map.put(keyver + "A", info);
			map.put("version", "1");
			CommonUtils.saveMap(map);
			AppLog.info(tag, "保存查询出来的本地账号" + localAccount.toString());
			sw.setLocalAccount(localAccount, apid);
			CommonUtils.saveSwitchConfig(context, sw);
		}
		return localAccount;
	}

	/**
	 * 断开连接
	 *
	 * @return 断开连接的状态
	 */
	public Map<Integer, String> disconnectWifi(Context context, boolean isLocal,String ac) {
		// The server logout result is not inspected, and the returned map always holds 1006
		// whatever logoutPortal reports; ac selects the logout handler by SSID name.
		Map<Integer, String> returnStatus = new HashMap<Integer, String>();
		requestLogout(isLocal,context);
		boolean logoutSuc = logoutPortal(ac, isLocal);
		Log.e(tag,"下线成功了吗？"+logoutSuc);

		Address address=CommonUtils.getAddress(this.context);
		// Only server logout stats are sent here; local logout stats wait for the next
		// connectWifi.
		if(serverLogoutStats!=null&&serverLogoutStats.size()>0) {
			serverLogoutStats.put("ApName", ssid);
			serverLogoutStats.put("Province", address.getProvince());
			serverLogoutStats.put("City", address.getCity());
			EventUtils.saveEvent(this.context, "ServerAccountLogOut", serverLogoutStats);
			serverLogoutStats.clear();
		}

		returnStatus.clear();
		returnStatus.put(1006,
				"断开连接成功");
		return returnStatus;
	}
	
	/**
	 * 连接各种热点
	 * @param ac
	 * @param psk    密码  null为开放连接
	 */

	public Map<String, Object> connectWifi(String ac, String psk) {
		// The address is read once, before the flow, and attached to each stats event sent
		// afterwards.
		Address address=CommonUtils.getAddress(this.context);
		notifyConnection.clear();//执行连接就先清空对象
		/** 连接流程 */
		Map<String, Object> status = doConnectFlow(ac, psk);

        //上报每一次连接的统计数据
		if(localStats!=null&&localStats.size()>0) {
			// Each map is sent only if the flow wrote to it and is cleared after sending, so the
			// next connection starts empty.
			localStats.put("ApName",ssid);
			localStats.put("Province",address.getProvince());
			localStats.put("City",address.getCity());
			EventUtils.saveEvent(this.context, "LocalAccountConnect", localStats);
		    localStats.clear();
		}
		if(serverStats!=null&&serverStats.size()>0) {
			serverStats.put("ApName",ssid);
			serverStats.put("Province",address.getProvince());
			serverStats.put("City",address.getCity());
			EventUtils.saveEvent(this.context, "ServerAccountConnect", serverStats);
			serverStats.clear();
		}
		if(retrieveStats!=null&&retrieveStats.size()>0) {
			retrieveStats.put("ApName",ssid);
			retrieveStats.put("Province",address.getProvince());
			retrieveStats.put("City",address.getCity());
			EventUtils.saveEvent(this.context, "RetriveServerAccount", retrieveStats);
			retrieveStats.clear();
		}

		// Filled by the logoutPortal call inside doConnectFlow or by an earlier disconnectWifi
		// with isLocal true.
		if(localLogoutStats!=null&&localLogoutStats.size()>0){
			localLogoutStats.put("ApName", ssid);
			localLogoutStats.put("Province",address.getProvince());
			localLogoutStats.put("City", address.getCity());
			EventUtils.saveEvent(this.context, "LocalAccountLogOut", localLogoutStats);
			localLogoutStats.clear();
		}

        return status;
	}
	
	//反射搜索WifiManager的connect方法
	public boolean reflectiveConnect(int network,WifiManager wifiManager){
		// Tried only above API 21. Among declared methods named connect in any case whose first
		// parameter is int, the last one found is invoked with (network, null); true means the
		// call returned without exception.
		boolean isSuc=false;
		//安卓版本库版本高于21时才尝试反射
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP) {
			try {
				Method[] method = wifiManager.getClass().getDeclaredMethods();
				Method connect = null;
				for (Method methods : method) {
					if ("connect".equalsIgnoreCase(methods.getName())) {
						Class[] classes = methods.getParameterTypes();
						if (classes != null && classes.length > 0) {
							if ("int".equalsIgnoreCase(
									classes[0].getName())) {//找到第一个参数为int类型的对应的方法
								connect = methods;
							}
						}
					}
				}
				if (connect != null) {
					String methodName = connect.getName();
					Log.e(tag, "方法的名字：" + methodName);
					// If the chosen overload does not take two arguments, invoke throws
					// IllegalArgumentException, which is not caught here and reaches the catch in
					// connectWifiAp.
					connect.invoke(wifiManager, network, null);
					isSuc = true;
				}
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				Log.e(tag, "addNetwork--->" + e.toString());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				Log.e(tag, "addNetwork--->" + e.toString());
			}
		}
		return isSuc;
	}

	/**
	 * 下线当前热点的认证
	 *
	 * @param operator  热点名称
	 * @param isLocal   本地还是服务端
	 * @return 下线是否成功
	 */

	public boolean logoutPortal(String operator, boolean isLocal) {
		// Stays empty unless an SSID branch matches; an unknown operator only runs the
		// connectivity check.
		String response = "";
		// Names are matched case-insensitively against exact SSID strings; the first three names
		// share runCmccLogout.
		if ("CMCC".equalsIgnoreCase(operator)) {
			response = runCmccLogout();
		} else if ("CMCC-WEB".equalsIgnoreCase(operator)) {
			response = runCmccLogout();
		} else if ("CMCC-edu".equalsIgnoreCase(operator)) {
			response = runCmccLogout();
		} else if ("ChinaNet".equalsIgnoreCase(operator)) {
			ChinaNetAuth ct = new ChinaNetAuth(context);
			ct.logout();
			response = ct.getLogoffResponse();
		} else if ("ChinaUnicom".equalsIgnoreCase(operator)) {
			PortalAuth portal = new PortalAuth();
			String logoffUri = WiFiinPreferences.getPreferenceString(context,"UNICOM_KEY_logoffUrl");
			String logoutPostData = WiFiinPreferences.getPreferenceString(context,"UNICOM_LOGOUT_PARAMS");
			String unicomLogout_userAgent = WiFiinPreferences.getPreferenceString(context, "unicom_logout_userAgent");
			// Skips the request when no apid 2 login stored a logout URL; which page is read
			// depends on the stored user agent.
			if(!(logoffUri==null||"".equals(logoffUri))) {
				portal.logout(logoffUri, logoutPostData, unicomLogout_userAgent);
				if (unicomLogout_userAgent != null && unicomLogout_userAgent.equals("Chinaunicom /1.0 (Wlan Client;iOS4.1)")) {
					response = portal.http.getLastResponse();
				} else {
					response =portal.form.getHtml();
				}
			}
		} else if ("ChinaNet-edu".equalsIgnoreCase(operator)) {
			ChinaNetAuth ct = new ChinaNetAuth(context);
			ct.logout();
			response = ct.getLogoffResponse();
		} else if ("CSL".equalsIgnoreCase(operator)) {
			HkcslConnector hc = new HkcslConnector(context);
			Log.i(tag,"===============0================");
			hc.logout(context);
			response = hc.getLastResponse();
		}else if("0000docomo".equalsIgnoreCase(operator)){
			DocomoLogin ct = new DocomoLogin(context);
			ct.logout(context);
			response = ct.getLastResponse();//退出的最后一张页面
		}else if("mobilepoint".equalsIgnoreCase(operator)){
			MobilePointLogin ct = new MobilePointLogin(context);
			ct.logout(context);
			response = ct.getLastResponse();//退出的最后一张页面
		}else if("@ dtac wifi".equalsIgnoreCase(operator)){
			PortalLoginOperate ct = new PortalLoginOperate(context);
			ct.logout(context);
			response = ct.getLastPage();//退出的最后一张页面
		}else if("   .@  TRUEWIFI".equalsIgnoreCase(operator)){
			TrueWifiOperate ct = new TrueWifiOperate(context);
			ct.logout(context);
			response = ct.getLastPage();//退出的最后一张页面
		}

		// This local connectCode hides the field. A positive result while still on ssid makes the
		// logout count as failed.
		int connectCode = new NetConnection(cancelToken).checkNetworkConnection();
		// Compares with the ssid field, not the operator argument.
		boolean checkSSid = ssid.equals(WifiConnector.getCurrentNetType(context));
		boolean logoutResult = true;
		if(connectCode>0&&checkSSid) {
			logoutResult=false;
			//仍在线时上报下线页面
			if(response!=null&&response.length()>0){
				String abnormalPage=WiFiinPreferences.getPreferenceString(context, "response_info");
				reportLogoutPortal(abnormalPage,"LogoutPortalPage");
				reportLogoutPortal(response,"LogoutResultPortalPage");
			}
		}

		if(isLocal){
			localLogoutStats.put("LocalAccountLogOutPingBaidu", connectCode);
			localLogoutStats.put("LocalAccountLogOutMatchSSID", checkSSid ? "success" : "fail");
			// Logout counts as success when the check result is 0 or below or the SSID changed,
			// the opposite of the condition that sets logoutResult false.
			localLogoutStats.put("LocalAccountLogOut", (connectCode <= 0 || checkSSid != true) ? "success" : "fail");
		}else{
			serverLogoutStats.put("ServerAccountLogOutPingBaidu", connectCode);
			serverLogoutStats.put("ServerAccountLogOutMatchSSID",checkSSid ? "success" : "fail");
		    serverLogoutStats.put("ServerAccountLogOut",(connectCode<=0||checkSSid!=true) ? "success":"fail");
		}

		return logoutResult;
	}
	
	/**
	 * 连接wifi
	 * @param ssid
	 * @param psk
	 */
	@SuppressWarnings("deprecation")
	public   void connectWifiAp(String ssid,String psk){
		// Sets isConnAp only when the target is already current; after adding or enabling a
		// network, the poll in waitForWifiConnect detects the join. Exceptions are logged and
		// swallowed, so the wait loop still runs.
		try {
			Log.e(tag, "===============connWifiAP()==================ssid=" + ssid);
			//检测当前热点。
			String ssidNow = WifiConnector.getCurrentNetType(context);
			// Already on the target, so the configuration is left untouched.
			if(ssidNow !=null && ssid.equalsIgnoreCase(ssidNow)){
				Log.i(tag, "系统当前热点已经是目标热点了");
				isConnAp=true;
			}else{
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
				WifiInfo connectionInfo = wifiManager.getConnectionInfo();
				if (connectionInfo != null) {
					String currentSSID = connectionInfo.getSSID();//reutrn a string with double quotation marks("" "") around the SSID.
					// Disables the current network only when it is another SSID; a name that trims
					// to "0x" is left alone.
					if(currentSSID!=null&&!currentSSID.trim().equals("0x")){
						if (!ssid.equalsIgnoreCase(currentSSID.replace("\"", ""))) {
							Log.i(tag,"禁用当前热点1："+currentSSID);
							wifiManager.disableNetwork(connectionInfo.getNetworkId());
							Log.i(tag,"禁用当前热点2："+currentSSID);
						}
					}
				}
		        Log.i(tag,"======1======="+ssid);
		        // The same capability string is used for lookup as for creating a network with a
		        // password: WPA2-PSK when a password is given, otherwise plain ESS.
		        String capa=(psk!=null&&psk.length() > 0) ? "[WPA2-PSK-CCMP][ESS]" : "[ESS]";
		        int netID = findNetworkId(wifiManager, ssid, capa);
		        Log.i(tag,"======2======netID="+netID);
		        boolean savedEnabled=false;  //执行非反射的加入热点
		        if (netID != -1) {
					// Saved network: try the reflective connect first, then fall back to
					// enableNetwork(netID, true), which also disables the other networks.
					if(!reflectiveConnect(netID,wifiManager)){
						savedEnabled=wifiManager.enableNetwork(netID, true);
						Log.e(tag,"==非反射加入热点="+savedEnabled);
					}
		        } else {
		        	//addNetwork
		        	Log.i(tag,"开始加入热点1："+ssid);
		        	WifiConfiguration wifiConfig=null;
		            // Without a password, the two SSIDs checked next get a built-in WPA2 key and
		            // any other SSID gets the open profile from buildWifiConfig.
		            if (psk!=null&&psk.length() > 0) {
		            	wifiConfig = WifiConnector.createConfiguration(ssid, psk, "[WPA2-PSK-CCMP][ESS]", wifiManager);
		            }else if ("0000docomo".equalsIgnoreCase(ssid)) {
				        String docomoPsk = "<DOCOMO_WIFI_KEY>";
		                wifiConfig = WifiConnector.createConfiguration(ssid, docomoPsk, "[WPA2-PSK-CCMP][ESS]", wifiManager);
			        }else if ("mobilepoint".equalsIgnoreCase(ssid)) {
			        	String defaultPWD = "<MOBILEPOINT_WIFI_KEY>";
                        wifiConfig = WifiConnector.createConfiguration(ssid, defaultPWD, "[WPA2-PSK-CCMP][ESS]", wifiManager);
					}else{
						Log.i(tag,"开始加入热点2："+ssid);
						wifiConfig =buildWifiConfig(ssid);
					}		           
		            // addNetwork returns -1 on failure, and that id is still passed to the connect
		            // attempts.
		            int addedNetId = wifiManager.addNetwork(wifiConfig);
					Log.i(tag,"开始加入热点3："+"netID="+ addedNetId);
		            // Persists the new profile before connecting.
		            wifiManager.saveConfiguration();           
		            boolean addedEnabled=false;
					if(!reflectiveConnect(addedNetId,wifiManager)){
						addedEnabled=wifiManager.enableNetwork(addedNetId, true);
						Log.e(tag,"==非反射加入热点"+addedEnabled);
					}					
		        }
		        Log.e(tag, "======5=======");	
		    }	
		} catch (Exception e) {
			Log.e(tag, "==connWifiAP exception==");
			e.printStackTrace();
		}
	}
}
