/*
 * Decides what happens after joining a hotspot, starting each path with a PingChecker probe that
 * shows whether the network is online, empty or serving a page. tryAutoAuth hands that page to
 * each SMS authenticator's connectWithAuth in a fixed order and stores the winning apid in
 * preferences. If none succeeds, it opens a browser instead. matchWifiState runs only the first
 * connect step of four authenticators to name the matching branch. handleMatchedWifi then acts on
 * the state it returns, reading the branchName and responseContent that matchWifiState wrote.
 */
package com.evtatix.wifisdk.connect.smscodeauth;

import android.content.Context;
import android.net.Network;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.event.EventUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.WifiConnectClient;
import com.evtatix.wifisdk.entity.Address;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 目的：主要用来匹配状态及后续的AuthBranch
 */
public class WifiMatcher {
	private static String TAG = WifiMatcher.class.getSimpleName();
	
	/**
	 * 热点有网状态
	 */
	private static final int STATE_NET_AFTER_JOIN = 0x1001;
	/**
	 * 服务器返回空
	 */
	private static final int STATE_EMPTY_RESPONSE = 0x1002;
	/**
	 * 找到对应的Portal
	 */
	private static final int STATE_MATCHED_PORTAL = 0x1003;
	/**
	 * 没找到对应的Portal，且返回了内容
	 */
	private static final int STATE_NO_MATCH       = 0x1004;
	
	/**
	 * 分支名称
	 */
	private String branchName = null;
	
	/**
	 * 非空的网页内容
	 */
	private String responseContent = null;

	/**
	 * 尝试自动认证
	 * @param context 上下文
	 * @param ssid 热点名称
	 * @param list 客户端账号列表
	 * @param phoneNum 用户的手机号
	 * @param authToken 认证取消标记
	 * @param network 网络
	 * @return 返回登录成功或失败的结果
	 */
	public int tryAutoAuth(Context context, String ssid, int originStep,
			List<ClientAccount> list, String phoneNum,
			AuthCancelToken authToken, Network network) {
		
		// 定义认证列表
		WifiConnectClient[] authList = {
				new WiwideSmsAuth(context, network),//40002
				new CapitalAirportSmsAuth(context, network),//40003
				new SmsAuth40006(context, network),//40006
				new YoshinoyaSmsAuth(context, network),//40001
				new McdSmsAuth(context, network),//40004
				new UniqloSmsCodeAuth(context, network),//40005
				new HaidianWirelessAuth(context, network),//4007
				new SubwaySmsCodeAuth(context, network),//40008
				new WitownPortalAuth(context, network),//40009
				new SmsAuth40010(context, network),//40010
				new BankcommSmsCodeAuthenticator(network),//40011
				new GuangdaBankAuth(network),//40012
				new IcbcAuth(context, network),//40013
				new CmccFreeSmsAuth(network)//40014
		}; 
		
		//和上面的列表对应的热点标记值 
		int[] apidList = { 
				40002,
				40003,
				40006,
				40001,
				40004,
				40005,
				4007,
				40008,
				40009,
				40010,
				40011,
				40012,
				40013,
				40014};
		
		int results = -1;
		
		AppLog.debug(TAG, "try test business wifi ssid:" + ssid);	
		// 先重置为0
		WiFiinPreferences.setPreferenceInt(context, "KEY_TESTMATCH_LOGIC", 0);	
		// 检测网络
		PingChecker pingchk = new PingChecker(context, network);	
		// Any probe result other than 1 (2023 for an empty reply, 1005 when already online) is
		// returned directly without trying any authenticator.
		int result = pingchk.check();
		AppLog.debug(TAG, "check net result:" + result);	
		if (result == 1) {
			AppLog.debug(TAG, "start  try to auth");

			// authList and apidList are parallel, so index i pairs an authenticator with its apid.
			// Order matters: the first branch returning 1009 (code requested) or 1005 (online)
			// ends the search. Any other code, including 2053 from a cancelled token, moves on to
			// the next branch.
			for (int i = 0; i < authList.length; i++) {
				Log.e(TAG, "try apid:" + apidList[i]);
				//调用各分支的认证方法
				results = authList[i].connectWithAuth(context, ssid, phoneNum, pingchk.getResponse(), pingchk.getFinalUrl(), authToken);	
				if( results == 1009||		results == 1005	){
					Log.e(TAG, "try success apid:" + apidList[i]);
					// KEY_TESTMATCH_LOGIC is set only on 1005; after 1009 it stays 0, while
					// SMSAUTH_NEXTSTEP_APID holds whatever the branch stored.
					if( results == 1005	){
						WiFiinPreferences.setPreferenceInt(context, "KEY_TESTMATCH_LOGIC", apidList[i]);	
					}	
					return results;
				}
			}
			
			// 这两句没有放到循环里去
			WiFiinPreferences.setPreferenceInt(context, "KEY_TESTMATCH_LOGIC", apidList[apidList.length-1]);
			WiFiinPreferences.setPreferenceInt(context, "SMSAUTH_NEXTSTEP_APID", apidList[apidList.length-1]);
			//弹出浏览器
			CommonUtils.openBrowser(context, pingchk.getResponse(), ssid, "browser");
			return 2022;
		}
		return result;
	}

	/**
	 * 根据{@link #matchWifiState(Context, String, Network)}获取到的状态进行相应的处理
	 * @param context 上下文
	 * @param ssid 热点名称
	 * @param network 网络
	 */
	public void handleMatchedWifi(Context context, String ssid, Network network) {
		int state = -10;
		branchName = null;
		// 获取状态
		state = matchWifiState(context, ssid, network);
		
		switch (state) {
		case WifiMatcher.STATE_NET_AFTER_JOIN:		
			Log.e(TAG, "加入热点后有网");
			logMatchedWifi(context, ssid, branchName);
			break;
			
		case STATE_EMPTY_RESPONSE:
			Log.e(TAG, "访问网络返回空");
			//弹出浏览器
			CommonUtils.openBrowser(context, "null", ssid, "browser");
			break;
		case STATE_MATCHED_PORTAL:
			Log.e(TAG, "符合某个已有portal");
			logMatchedWifi(context, ssid, branchName);
			break;
			
		case STATE_NO_MATCH:
			Log.e(TAG, "不符合已有逻辑，并且返回了内容" +  responseContent);
			//弹出浏览器
			CommonUtils.openBrowser(context, responseContent, ssid, "browser");
			break;

		default:
			break;
		}
	}
	
	/**
	 * 记录匹配Wifi基础信息日志
	 * @param context
	 * @param ssid
	 * @param authBranch
	 */
	public void logMatchedWifi(Context context, String ssid, String authBranch) {
		// Coordinates are written as text from getAddress, and the AP MAC is whatever was last
		// stored under apMacAddr.
		Address addr = CommonUtils.getAddress(context);
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("ApName", ssid);
		paramMap.put("ApMac", WiFiinPreferences.getPreferenceString(context, "apMacAddr"));
		paramMap.put("AuthBranch", authBranch);
		paramMap.put("Latitude", String.valueOf(addr.getLatitude()));
		paramMap.put("Longitude", String.valueOf(addr.getLongitude()));
		paramMap.put("Province", addr.getProvince());
		paramMap.put("City", addr.getCity());

		AppLog.debug(TAG, " the log of mathed wifi info:" +  paramMap.toString());
		//上报支持的业务Wifi信息
		EventUtils.saveEvent(context, "SupportiveBusinessWifi", paramMap);
	}
	
	
	
	/**
	 * 通过检查网络的状态，从而得到不同的状态
	 * @param context 上下文
	 * @param ssid 热点名称
	 * @param network 网络
	 * @return 返回状态信息
	 * <li>STATE_NET_AFTER_JOIN 加入热点之后有网</li>
	 * <li>STATE_EMPTY_RESPONSE 服务器返回空</li>
	 * <li>STATE_MATCHED_PORTAL 符合某个已有portal</li>
	 * <li>STATE_NO_MATCH       不符合已有portal且返回了内容</li>
	 */
	public int matchWifiState(Context context, String ssid, Network network) {
		PingChecker pingchecker = new PingChecker(context, network);
		int result = pingchecker.check();
		responseContent = pingchecker.getResponse();
		// responseContent is set for every outcome; 2023 maps to STATE_EMPTY_RESPONSE, 1005 to
		// STATE_NET_AFTER_JOIN, and anything else means a page came back.
		if (result == 2023) {
			return WifiMatcher.STATE_EMPTY_RESPONSE;
		} else if(result == 1005) {
			AppLog.debug(TAG, "alreald logined");
			branchName = "有网";
			return WifiMatcher.STATE_NET_AFTER_JOIN;
		} else {
			// 依次尝试已知的portal
			WifiConnectClient[] authList = { 
					new WiwideSmsAuth(context),
					new YoshinoyaSmsAuth(context),
					new CapitalAirportSmsAuth(context), 
					new McdSmsAuth(context)};
			String[] branchNames = {"迈外迪", "吉野家", "首都机场建飞", "麦当劳"};
			
			// Only connect is run, so no SMS is requested; branchNames lines up with authList by
			// index, and the first authenticator returning 1 names the branch.
			for(int i = 0; i < authList.length; i++) {	
				int newResult = authList[i].connect(context, pingchecker.getResponse(), pingchecker.getFinalUrl());

				if(newResult == 1) {		
					//迈外迪根据缓存的返回类型区分分支名称
					if(i == 0){
						// For index 0 the name depends on the stored wiwide_nextstemp_id: 4097 and
						// 4098 select two specific names, and anything else, including the default
						// 0, keeps branchNames[0].
						int wiwideResp = WiFiinPreferences.getPreferenceInt(context, "wiwide_nextstemp_id", 0);
						if(wiwideResp == 4097){
							
							branchName = "较通用迈外迪";
						}else if(wiwideResp == 4098){
							branchName = "首都机场迈外迪";		
						}else{
							
							branchName = branchNames[i];
						}						
					}else{
						
						branchName = branchNames[i];
					}
					//用来记录log,哪一个分支逻辑起作用
					return WifiMatcher.STATE_MATCHED_PORTAL;										
				}
			}
			// No authenticator recognised the page, so the caller gets STATE_NO_MATCH with the
			// probe body still in responseContent.
			return WifiMatcher.STATE_NO_MATCH;
		}
	}
}
