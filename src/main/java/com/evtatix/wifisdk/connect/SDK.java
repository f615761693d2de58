/*
 * A singleton that is the entry point for hotspot connection. The connect methods check the
 * context and the binding, record the nation, location and connect record, and then hand the work
 * to a controller kept in currentTask. Each controller gets this instance and reports back through
 * recordConnectSuccess, handleConnectError, notifyConnectProgress and the disconnect notifiers.
 * These calls change the shared session fields ssid, apId, apType, connected and connecting, which
 * disConnect later reads. After a success, timer ticks reach backNotify and drive heartbeats,
 * local account updates and bind sync. Background jobs run on new threads; boolean flags set
 * before each thread starts stop some of them from running twice.
 */
package com.evtatix.wifisdk.connect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.evtatix.wifisdk.common.AuthConstants;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.event.EventUtils;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.common.TimerManager;
import com.evtatix.wifisdk.common.UserIdProvider;
import com.evtatix.wifisdk.controller.ServerController;
import com.evtatix.wifisdk.entity.Ap;
import com.evtatix.wifisdk.entity.ApLocationInfo;
import com.evtatix.wifisdk.jni.JNI;
import com.evtatix.wifisdk.sdk.GetNearHotCallBack;
import com.evtatix.wifisdk.sdk.IWifiinMemberBindCallback;
import com.evtatix.wifisdk.sdk.IWifiinWifiCallback;
import com.evtatix.wifisdk.sdk.SdkInterface;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements BackNotifyListener so that TimerManager can deliver ticks to the singleton, which is
 * registered under the key "SDKLooker".
 */
public class SDK implements BackNotifyListener, SdkInterface {

	/***
	 * 当前用于连接的apid
	 */
	protected int apId = 0;

	/***
	 * 当前用于连接的ssid
	 */
	protected String ssid = "";

	/***
	 * 当前热点的类型
	 */
	protected int apType = 0;

	/**
	 * 当前是否是连接成功的状态
	 */
	protected boolean connected = false;

	/**
	 * 当前是否是正在连接中的状态
	 */
	protected boolean connecting = false;

	/**
	 * Replaced with the caller's application context by each connect entry and by memberBind;
	 * uploadConnectLog and backNotify use this field, not their caller's context.
	 */
	Context context;

	/**
	 * Created lazily by getInstance with double-checked locking; release clears it, so the next
	 * getInstance builds a new SDK and runs init again.
	 */
	private static SDK instance = null;

	/**
	 * Holds the callback from the latest connect or SMS call. backNotify ticks and the disconnect
	 * notices go here, while recordConnectSuccess and handleConnectError use the callback passed
	 * to them.
	 */
	IWifiinWifiCallback wifiCallback;
	IWifiinMemberBindCallback memberBindCallback = null;

	/**
	 * The controller of the latest operation. cancelConnect cancels it, and disConnect creates a
	 * controller only when this is null.
	 */
	private ConnectCallback currentTask = null;

	/**
	 * Set only by syncConnectBusinessWiFi; cancelConnect cancels it together with currentTask.
	 */
	private AuthCancelToken cancelToken = null;

	String TAG = "SDK";

	Handler uiHandler = new SdkMessageHandler(
			this);

	private SDK(Context context) {
		init(context);
	}

	/**
	 * 初始化key等参数
	 * 
	 * @param context
	 */
	private void init(Context context) {
		// Keeps the application context rather than the caller's, so the singleton does not hold
		// on to an Activity.
		this.context = context.getApplicationContext();
		String appPackgeName = context.getPackageName();
		// The parent of the cache directory is the app's data directory; String.format puts it
		// into databasePath, and the static AuthConstants fields are overwritten with the
		// formatted values.
		String cacheDir = context.getCacheDir().getParent();
		AuthConstants.databasePath = String.format(AuthConstants.databasePath, cacheDir);

		AuthConstants.broadcastAction = String.format(AuthConstants.broadcastAction, appPackgeName);
		Log.i(TAG, "copy的数据库的地址是：" + AuthConstants.databasePath);
		Log.i(TAG, "要传递的广播地址是：" + AuthConstants.broadcastAction);
		JNI.getInstance().getCertification(context);
		String sdkpartneruserid = WiFiinPreferences.getPreferenceString(
				context, "sdkpartneruserid");

		// When the stored partner id is bound, isBind already starts the local account update
		// along with its other jobs. The next call then returns early because localUpdating is
		// set.
		if (isBind(context, sdkpartneruserid)) {
			startLocalAccountUpdate(context);
		}
		// Stores versionName under "appVersionName"; if the lookup fails, only the stack trace is
		// printed and any earlier stored value stays.
		try {
			PackageManager packageManager = context.getPackageManager();
			if (packageManager != null) {
				PackageInfo packageInfo = packageManager.getPackageInfo(
						appPackgeName, 0);
				if (packageInfo != null) {
					Log.i(TAG, "versionName=" + packageInfo.versionName);
					WiFiinPreferences.setPreferenceString(context,
							"appVersionName", packageInfo.versionName);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts a HeartbeatTask thread only when the user id is positive and the partner id is longer
	 * than 5 characters; otherwise nothing is sent.
	 */
	private void sendHeartbeat(Context context, final int times) {
		if (context == null) {
			Log.e(TAG, "sendHeart context == null");
			return;
		}
		final int userid = UserIdProvider.getUserId(context);
		final String sdkpartneruserid = UserIdProvider
				.getPartnerUserId(context);
		// 处理心跳信息
		if (userid > 0 && sdkpartneruserid != null
				&& sdkpartneruserid.length() > 5) {
			new Thread(new HeartbeatTask(this,
					context, userid, sdkpartneruserid)).start();
		}

	}

	/**
	 * Called by TimerManager with a running tick count. Ticks 5, 10 … 55 send a heartbeat through
	 * the first rule. Tick 1 and the multiples of 180 send one through the second rule, so tick
	 * 180 sends exactly one, since it fails the below-60 test. Tick 3 starts a local account
	 * update and tick 9 starts a bind sync.
	 */
	@Override
	public void backNotify(int times) {

		if (wifiCallback != null) {
			wifiCallback.onUpdateTime(times);
		}

		// 前60次每隔5次发送一次心跳
		if (times > 1 && times < 60 && times % 5 == 0) {
			sendHeartbeat(context, times);
		}
		
		// 每隔180次发送一次心跳包
		if (times == 1 || times % 180 ==0) {
			sendHeartbeat(context, times);
		}
		if (times == 3) {
			startLocalAccountUpdate(context);
		}
		if (times == 9) {
			startBindSync(context);
		}

	}

	/**
	 * 上报connect操作结果
	 * 
	 * @param context
	 * @param ssid
	 * @param code
	 * @param msg
	 */
	private void notifyAuthResult(Context context, String ssid, int code,
			String msg) {
		// Saves an "authResultCode" event with the code as a string. For apId 49999 only, a
		// non-zero KEY_TESTMATCH_LOGIC preference is added under "logic".
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", String.valueOf(code));
		params.put("msg", msg);
		params.put("ssid", ssid);

		if (this.apId == 49999) {
			int logic = WiFiinPreferences.getPreferenceInt(context,
					"KEY_TESTMATCH_LOGIC", 0);
			if (logic != 0) {
				params.put("logic", logic);
			}
		}

		EventUtils.saveEvent(context, "authResultCode", params);
	}

	/***
	 * 上传日志
	 * 
	 * @param ssid
	 * @param apid
	 * @param isConnect
	 *            是connect ？true:connect|false:下线
	 * @param offlineErrorCode
	 *            : =0正常|=1 结果码2033|=2 结果码2016
	 * @param next_url
	 * @param remote_address
	 */
	private void uploadConnectLog(final Context context, final String ssid,
			final int apid, final boolean isConnect,
			final int offlineErrorCode, final String next_url,
			final String remote_address) {

		// Does nothing when apid is 0 or less, so a failure before any access point was recorded
		// uploads no log. Each accepted call starts its own thread.
		if (context != null && apid > 0) {
			new Thread(new ConnectLogUploadTask(this,
					context, isConnect, apid, ssid, remote_address, next_url,
					offlineErrorCode))
					.start();

		}

	}

	/**
	 * 定期上传附近热点
	 * 
	 * @param context
	 * @param province
	 * @param city
	 * @param latitude
	 * @param longitude
	 */
	private void uploadNeighboring(final Context context, String province,
			String city, final String latitude, final String longitude) {

		// At most one NeighboringUploadTask starts per 24 hours (86,400,000 ms), counted from the
		// stored neighboringUploadTime, and that time is written as soon as the thread starts. For
		// example, a call 23 hours after the last upload clears the flag and sends nothing. When a
		// task does start, the flag is still true when this method returns.
		if (!neighboringUploading) {
			neighboringUploading = true;
			long compareTime = WiFiinPreferences.getPreferenceLong(context,
					"neighboringUploadTime", 0);
			if (compareTime + 1000 * 60 * 60 * 24 < System.currentTimeMillis()) {
				new Thread(new NeighboringUploadTask(this,
						context, province, city, latitude, longitude))
						.start();
				WiFiinPreferences.setPreferenceLong(context,
						"neighboringUploadTime",
						System.currentTimeMillis());
			} else {
				neighboringUploading = false;
			}
		}

	}

	/**
	 * 将手机扫描到的热点转换为附近热点列表，无结果时返回null
	 * 
	 * @param context
	 * @param province
	 * @param city
	 * @param latitude
	 * @param longitude
	 */
	final List<ApLocationInfo> scanNeighboringWiFi(Context context,
			String province, String city, String latitude, String longitude) {

		// Reads the last scan results and does not start a new scan. Each result becomes an
		// ApLocationInfo with apid -1, an empty psk and empty address fields, plus the caller's
		// location. An empty or missing list gives null, not an empty list.
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return null;
		}
		final List<ScanResult> detectedWiFiList = wifiManager.getScanResults();
		List<ApLocationInfo> wifis = new ArrayList<ApLocationInfo>();
		if (detectedWiFiList != null && detectedWiFiList.size() > 0) {

			for (ScanResult w : detectedWiFiList) {
				ApLocationInfo wi = new ApLocationInfo();
				wi.setSsid(w.SSID);
				wi.setApid(-1);
				wi.setPsk("");
				wi.setMac(w.BSSID);
				wi.setSecurity(w.capabilities);
				wi.setLatitude(latitude);
				wi.setLongitude(longitude);
				wi.setProvince(province);
				wi.setCity(city);
				wi.setDistrict("");
				wi.setStreet("");
				wi.setStreetNumber("");
				wifis.add(wi);
			}

			if (wifis != null && wifis.size() > 0) {
				return wifis;
			}
		}

		return null;

	}

	/**
	 * 连接错误时记录信息
	 * 
	 * @param context
	 * @param ssid
	 * @param authResult
	 * @param msg
	 * @param lastConnectSSID
	 * @param errorType
	 * @param next_url
	 * @param remote_address
	 * @param callback
	 */
	protected void handleConnectError(Context context, String ssid,
			int authResult, String msg, String lastConnectSSID, int errorType,
			String next_url, String remote_address, IWifiinWifiCallback callback) {
		// The apId is captured before the reset, so the offline log still names the access point
		// that failed.
		int lastApId = this.apId;
		this.ssid = "";
		this.apId = 0;
		this.apType = 0;
		this.connected = false;
		// Maps result 2016 to offline code 2, 2033 to 1 and every other code to 0, following
		// uploadConnectLog's offlineErrorCode values.
		int offline_code = 0;
		if (authResult == 2016)
			offline_code = 2;
		else if (authResult == 2033)
			offline_code = 1;
		else
			offline_code = 0;

		uploadConnectLog(this.context, ssid, lastApId, false, offline_code,
				next_url, remote_address);

		// 上报注册接口调用结果
		notifyAuthResult(context, ssid, authResult, msg);
		// connecting is cleared after the log and event are queued and before the callback, so a
		// callback that starts a new connect sees it false.
		connecting = false;
		if (callback != null) {
			Log.i(TAG, "code=" + authResult + "  msg=" + msg);
			callback.onConnectError(authResult, msg, lastConnectSSID);
		}
	}

	/*
	 * 下线错误时通知用户操作失败
	 */
	protected void notifyDisconnectError() {
		if (wifiCallback != null) {
			Log.i(TAG, "通知下线失败");
			wifiCallback.onDisconnectError("下线失败");
		}
	}

	/*
	 * 下线成功通知用户，并将热点信息清空
	 */
	protected void notifyDisconnectSuccess() {
		// Stopping the timer ends the backNotify ticks, and with them the periodic heartbeats of
		// the finished session.
		TimerManager.getInstance().stop();
		ssid = "";
		apId = 0;
		apType = 0;
		connected = false;

		if (wifiCallback != null) {
			Log.i(TAG, "通知下线成功");
			wifiCallback.onDisconnectSuccess();
		}
	}

	/**
	 * 连接过程中提示用户
	 * 
	 * @param progress
	 * @param msg
	 * @param callback
	 */
	protected void notifyConnectProgress(int progress, String msg,
			IWifiinWifiCallback callback) {
		if (callback != null) {
			callback.onConnectProgress(progress, msg);
		}
	}

	/**
	 * 连接成功后记录热点信息并通知用户
	 * 
	 * @param context
	 * @param curSSID
	 * @param apId
	 * @param apType
	 * @param connected
	 * @param lastConnectSSID
	 * @param next_url
	 */
	protected void recordConnectSuccess(Context context, String curSSID, int apId,
			int apType, boolean connected, int resultCode, boolean connecting,
			String resultStr, String lastConnectSSID, String next_url,
			IWifiinWifiCallback wifiCallback) {
		// Called by a controller on success. It stores the session, sends an immediate heartbeat,
		// starts the timer that drives backNotify and then reports. A resultCode of 1005 gives the
		// link-success text; any other code is reported as the hotspot's own network already
		// working.
		Log.e(TAG, "==============ssid = " + curSSID);
		this.ssid = curSSID;
		this.apId = apId;

		this.apType = apType;
		// connected and connecting are stored exactly as the caller passes them.
		this.connected = connected;
		this.connecting = connecting;

		sendHeartbeat(context, 0);

		Log.e(TAG, "====1=====this.ssid = " + this.ssid);

		// Within this document, this is the only place the timer starts. The connect paths stop it
		// and only register the listener.
		TimerManager.getInstance().start();

		Log.e(TAG, "====2=====this.ssid = " + this.ssid);

		notifyAuthResult(context, curSSID, resultCode,
				resultCode == 1005 ? "链接成功" : "该热点本身网络已通");

		Log.e(TAG, "=====3====this.ssid = " + this.ssid);

		// This is the wifiCallback parameter, which hides the field of the same name.
		if (wifiCallback != null) {
			wifiCallback
					.onConnectProgress(resultCode,
							resultCode == 1005 ? "链接成功"
									: "该热点本身网络已通");
			wifiCallback.onConnectSuccess(resultStr);
			Log.i(TAG, "向外通知连接成功");

		}

		Log.e(TAG, "=====4====this.ssid = " + this.ssid);

		// The connected argument decides whether the log is uploaded as a connect record or an
		// offline record.
		uploadConnectLog(this.context, curSSID, apId, connected, 0, lastConnectSSID,
				next_url);

		Log.e(TAG, "=====5====this.ssid = " + this.ssid);

	}

	/********************* 来自SDK的接口 **********************/
	private static final String VERSION = "2.7.20";

	/**
	 * Set before a NearHotTask thread starts; getNearHotFromServer clears it on each of its early
	 * returns.
	 */
	boolean nearHotRunning = false;

	/**
	 * Checked and set by startBindSync so that only one BindSyncTask is started while it stays
	 * true.
	 */
	boolean bindSyncRunning = false;

	/**
	 * Checked and set by startLocalAccountUpdate; it is cleared there only when the context is
	 * null.
	 */
	boolean localUpdating = false;

	/**
	 * Checked and set by uploadNeighboring, which clears it again when the 24-hour interval has
	 * not passed.
	 */
	boolean neighboringUploading = false;

	/**
	 * The context is used only when the instance is first created; later calls return the existing
	 * object whatever context they pass.
	 */
	public static SDK getInstance(Context context) {

		if (instance == null) {
			synchronized (SDK.class) {
				if (instance == null) {
					instance = new SDK(context);
				}
			}
		}
		return instance;
	}

	@Override
	public String getCurentSSID() {
		return ssid;
	}

	@Override
	public void release() {
		// Only the static reference is cleared; this object's fields keep their values until a new
		// instance replaces it.
		if (instance != null) {
			instance = null;
		}
		TimerManager.getInstance().stop();
	}

	@Override
	public void connect(Context context, final String partnerkey,
			final String curSSID, final String nation, String province,
			String city, final String latitude, final String longitude,
			final int recordLogicType, IWifiinWifiCallback wifiCallback) {
		// The carrier-hotspot path. It is accepted only when the SSID matches a locally stored Ap
		// whose apType is 1, and OperateWiFiController then performs the auth. For example, an
		// unbound user gets 2013, and a found Ap with apType 2 gets 2001.
		if (context == null) {
			Log.e(TAG, "connect context == null");

			if (wifiCallback != null) {
				wifiCallback.onConnectError(2005, "Context为空", "未知");
			}
			return;
		}
		this.context = context.getApplicationContext();
		Log.i(TAG, "2.7.20");
		Log.i(TAG, "curSSID=" + curSSID + " nation=" + nation + "  province="
				+ province + "  city=" + city);

		// 香港的处理
		if (province != null && province.contains("香港")) {
			CommonUtils.setNation(context, "香港");
		} else {
			CommonUtils.setNation(context, nation);
		}

		// 自动适应首次连接的热点
		String lastConnectSSID = CommonUtils.getLastConnectSSID(curSSID, nation);

		// 长时间不上传时，定期上传附近的热点
		uploadNeighboring(context, province, city, latitude, longitude);

		// 上报connect记录
		CommonUtils.reportConnectRecord(context, lastConnectSSID, province, city,
				latitude, longitude, recordLogicType);
		Log.i(TAG, "2.7.20");
		this.wifiCallback = wifiCallback;
		// connecting is set before the binding and hotspot checks; on those failure paths
		// handleConnectError clears it again.
		connecting = true;
		// The previous session's timer is stopped. It restarts only through recordConnectSuccess after
		// success.
		TimerManager.getInstance().stop();
		// KEY_STOPTIME is set to 1 on every attempt; prepareConnect does the same for the business
		// paths.
		WiFiinPreferences.setPreferenceLong(context,
				"KEY_STOPTIME", 1);

		String sdkpartneruserid = WiFiinPreferences.getPreferenceString(
				context, "sdkpartneruserid");
		if (CommonUtils.isBound(context, sdkpartneruserid)) {
			// 已绑定
		} else {
			// 未绑定
			handleConnectError(context, curSSID, 2013, "未绑定，请绑定后重试",
					lastConnectSSID, 5, "", "", wifiCallback);
			return;
		}

		Ap targetAp = CommonUtils.findAp(context,
				curSSID);

		// 验证获取到的热点是否可以授权
		if (targetAp == null || targetAp.getApType() != 1) {
			handleConnectError(context, curSSID, 2001, "不是WiFiinSDK 支持的运营商热点",
					lastConnectSSID, 6, "", "", wifiCallback);
			return;
		}
		Log.i(TAG, "开始连接了吗？");

		if (wifiCallback != null) {
			wifiCallback.onConnectProgress(1002,
					new StringBuilder().append("正在向运营商请求IP地址...").toString());
		}

		// Registers the listener before the auth starts, but ticks only arrive once
		// recordConnectSuccess starts the timer.
		TimerManager.getInstance().addListener("SDKLooker", instance);

		currentTask = OperateWiFiController.getInstance();
		try {
			((OperateWiFiController) currentTask).startAuth(instance, context,
					partnerkey, curSSID, targetAp.getApid(),
					targetAp.getPsk(), wifiCallback);
		} catch (Exception e) {
			// Only exceptions thrown while startAuth runs on this thread are caught; they are
			// reported as 2017 with an unknown last SSID.
			if (wifiCallback != null) {
				wifiCallback.onConnectError(2017, "认证过程中发生异常", "未知");
			}
		}
	}

	@Override
	public void disConnect(Context context) {

		// When no session is held in memory (empty ssid or apType 0 or less), the state is read
		// back from the "link_SDK_status" JSON, using its "apType", "ssid" and "apid" values.
		// apType 1 disconnects through OperateWiFiController, 2 through BusinessWifiController,
		// and any other value ends in notifyDisconnectError.
		TimerManager.getInstance().stop();
		String sdkStatusStr;

		if (ssid == null || ssid.length() <= 0 || apType <= 0) {
			// 取出存在本地的热点的信息
			sdkStatusStr = WiFiinPreferences.getPreferenceString(context,
					"link_SDK_status");
			Log.i(TAG, "取到的下线参数是：sdkStatusStr=" + sdkStatusStr);

			Map<String, String> sdkStatusMap = null;
			if (sdkStatusStr != null && sdkStatusStr.length() > 0) {
				sdkStatusMap = JsonUtils.jsonToMap(sdkStatusStr);
			}

			if (sdkStatusMap != null && sdkStatusMap.size() > 0
					&& sdkStatusMap.containsKey("ssid")) {// 本地有存储的热点状态
				// 重新赋值
				apType = Integer.valueOf(sdkStatusMap.get("apType"));
				ssid = sdkStatusMap.get("ssid");
				apId = Integer.valueOf(sdkStatusMap.get("apid"));

			}
		}

		Log.i(TAG, "开始下线");
		if (apType == 1) {
			if (currentTask == null) {
				currentTask = OperateWiFiController.getInstance();
			}
			currentTask.disconnect(instance, context, ssid, apId);
		} else if (apType == 2) {
			if (currentTask == null) {
				currentTask = new BusinessWifiController();
			}
			currentTask.disconnect(instance, context, ssid, apId);
		} else {
			Log.i(TAG, "当前热点不是一个可下线的热点 : apid=" + apId + "   ssid=" + ssid);
			notifyDisconnectError();
		}
	}

	@Override
	public void smsCodeAuthBusinessWifi(Context mcontext,
			String partnerUserid, int apid, String nation, String phone,
			String smsCode, IWifiinWifiCallback wifiCallback) {

		// Skips the context, binding and timer steps used by the connect paths and goes straight
		// to a new BusinessWifiController.
		this.wifiCallback = wifiCallback;
		Log.e(TAG, "======Call smscode login Interface=========");

		currentTask = new BusinessWifiController();

		Log.i(TAG, "==========3======");
		((BusinessWifiController) currentTask).smsCodeAuth(mcontext, partnerUserid,
				instance, apid, nation, phone, smsCode, wifiCallback);

	}

	@Override
	public void connectBusinessWiFi(Context context, String partnerkey,
			int apId, String smscode, String token, String ssid,
			String extraParam, String nation, String province, String city,
			String latitude, String longitude, int recordLogicType,
			IWifiinWifiCallback wifiCallback) {
		// Unlike connect, no local hotspot lookup is done; the caller supplies apId, and
		// prepareConnect does the binding check.
		if (context == null) {
			Log.e(TAG, "connect context == null");

			if (wifiCallback != null) {
				wifiCallback.onConnectError(2005, "Context为空", "未知");
			}
			return;
		}
		this.context = context.getApplicationContext();
		Log.i(TAG, "2.7.20");
		Log.i(TAG, "ssid=" + ssid + "  apid=" + apId + " nation=" + nation
				+ "  province=" + province + "  city=" + city);
		CommonUtils.setNation(context, nation);
		// 自动适应首次连接的热点
		String lastConnectSSID = CommonUtils.getLastConnectSSID(ssid, nation);

		// 长时间不上传时，定期上传附近的热点
		uploadNeighboring(context, province, city, latitude, longitude);

		// 上报connect记录
		CommonUtils.reportConnectRecord(context, lastConnectSSID, province, city,
				latitude, longitude, recordLogicType);

		if (prepareConnect(context, ssid, wifiCallback, token)) {

			currentTask = new BusinessWifiController();

			Log.i(TAG, "==========3======");
			// The SMS code is passed through CommonUtils.resolveSmsCode for this SSID before the
			// controller gets it.
			smscode = CommonUtils.resolveSmsCode(context, ssid, smscode);
			((BusinessWifiController) currentTask).connectBusinessWiFi(partnerkey,
					instance, context, ssid, apId, extraParam, smscode, token,
					wifiCallback);
		}

	}

	@Override
	public void cancelConnect() {
		// Cancels both when present; neither reference is cleared afterwards.
		if (this.currentTask != null) {
			currentTask.cancel();
		}
		if (this.cancelToken != null) {
			cancelToken.cancel();
		}
	}

	/**
	 * 同步认证方式
	 * 
	 * @param context
	 * @param partnerKey
	 * @param apId
	 * @param ssid
	 * @param nation
	 * @param province
	 * @param city
	 * @param latitude
	 * @param longitude
	 * @param logic
	 * @param wifiCallback
	 */
	@Override
	public void syncConnectBusinessWiFi(Context context, String partnerKey,
			int apId, String ssid, String nation, String province,
			String city, String latitude, String longitude, int logic,
			IWifiinWifiCallback wifiCallback) {

		// The same preparation as connectBusinessWiFi, but a new AuthCancelToken is handed to
		// syncConnect so that cancelConnect can stop the synchronous auth.
		if (context == null) {
			Log.e(TAG, "connect context == null");

			if (wifiCallback != null) {
				wifiCallback.onConnectError(2005, "Context为空", "未知");
			}
			return;
		}
		this.context = context.getApplicationContext();
		Log.i(TAG, "2.7.20");
		Log.i(TAG, "curSSID=" + ssid + "  apid=" + apId + " nation=" + nation
				+ "  province=" + province + "  city=" + city);
		CommonUtils.setNation(context, nation);
		// 自动适应首次连接的热点
		String lastConnectSSID = CommonUtils.getLastConnectSSID(ssid, nation);
		// 长时间不上传时，定期上传附近的热点
		uploadNeighboring(context, province, city, latitude, longitude);
		// 上报connect记录
		CommonUtils.reportConnectRecord(context, lastConnectSSID, province, city,
				latitude, longitude, logic);
		if (prepareConnect(context, ssid, wifiCallback,"")) {

			currentTask = new BusinessWifiController();

			Log.i(TAG, "==========3======");

			cancelToken = new AuthCancelToken();

			((BusinessWifiController) currentTask).syncConnect(partnerKey,
					instance, context, ssid, apId, "", cancelToken, wifiCallback);
		}
	}

	private boolean prepareConnect(Context context, String ssid,IWifiinWifiCallback wifiCallback, String remoteAddress) {
		// Shared setup for the business paths: it stores the callback, marks connecting, stops the
		// timer and checks binding. It returns false after a 2013 error for an unbound user; on
		// true the caller must start the controller, since this method starts none.
		this.wifiCallback = wifiCallback;
		connecting = true;
		TimerManager.getInstance().stop();
		WiFiinPreferences.setPreferenceLong(context,
				"KEY_STOPTIME", 1);

		String sdkpartneruserid = WiFiinPreferences.getPreferenceString(
				context, "sdkpartneruserid");
		if (CommonUtils.isBound(context, sdkpartneruserid)) {
			// 已绑定
		} else {
			// 未绑定
			handleConnectError(context, ssid, 2013, "未绑定，请绑定后重试", "未知", 4,
					"", remoteAddress, wifiCallback);
			return false;
		}
		if (wifiCallback != null) {
			wifiCallback.onConnectProgress(1002, "正在向热点请求ip地址");
		}
		TimerManager.getInstance().addListener("SDKLooker", instance);
		Log.i(TAG, "开始连接了吗？");
		return true;
	}

	@Override
	public void memberBind(Context mcontext, String partnerkey,
			String partneruserid, IWifiinMemberBindCallback bindCallback) {

		Log.e(TAG, "传递过来的参数 memberId=" + partneruserid);

		// An empty partneruserid is checked before partnerkey, and both give 2029. Otherwise a
		// MemberBindTask thread does the bind, and bindCallback stays in memberBindCallback.
		this.context = mcontext.getApplicationContext();
		this.memberBindCallback = bindCallback;
		// 判断传递过来的memberId是否为空
		if (partneruserid == null || partneruserid.length() <= 0) {
			Log.e(TAG, "memberId 为空不让绑定");

			if (bindCallback != null) {
				bindCallback.onFail(2029, "memberId为空，不允许绑定");
			}

		} else {
			// 判断传递过来的appkey是否为空
			if (partnerkey == null || partnerkey.length() <= 0) {
				Log.e(TAG, "appkey 为空不让绑定");

				if (bindCallback != null) {
					bindCallback.onFail(2029, "partnerKey为空，不允许绑定");
				}

			} else {

				new Thread(new MemberBindTask(this,
						mcontext, partneruserid, partnerkey)).start();
			}

		}

	}

	@Override
	public boolean isBind(Context mcontext, String partnerUserId) {

		// This check has side effects. For a bound id it starts the periodic and timed-sync
		// threads on every call; the local update and bind sync are skipped while their flags are
		// set.
		boolean result = false;

		// 判断是否绑定
		String sdkpartneruserid = partnerUserId;

		if (sdkpartneruserid != null
				&& CommonUtils.isBound(mcontext, sdkpartneruserid)) {
			result = true;

			/** 启动相关异步任务 */
			startPeriodicTask(mcontext);
			startLocalAccountUpdate(mcontext);
			startTimedSync(mcontext);
			startBindSync(mcontext);
		}

		return result;
	}

	/**
	 * 判断是否已连接上
	 * 
	 * @return
	 */
	@Override
	public boolean isConnected() {
		return this.connected;
	}

	/**
	 * 获取sdkversion版本
	 * 
	 * @return
	 */
	@Override
	public String getVersion() {

		return VERSION;
	}

	@Override
	public void getNearHotFromServer(Context mcontext,
			final List<Ap> apList, double latitude, double longtitude,
			GetNearHotCallBack callBack) {
		// Checked in this order: already running gives 2038, a null callback returns quietly,
		// unbound gives 2013 and an empty apList gives 2035. Only a started NearHotTask leaves
		// nearHotRunning true.
		if (nearHotRunning) {

			if (callBack != null) {
				callBack.getNearHotError(2038,
						"正在获取附近可用wifi列表了，请不要重复执行");
			}

		} else {
			nearHotRunning = true;
			if (callBack == null) {
				nearHotRunning = false;
				return;
			}

			if (CommonUtils.isBound(mcontext, WiFiinPreferences
					.getPreferenceString(mcontext,
							"sdkpartneruserid"))) {
				// 已绑定
			} else {
				// 未绑定

				callBack.getNearHotError(2013, "未绑定，请绑定后重试");
				nearHotRunning = false;
				return;
			}

			if (apList != null && apList.size() > 0) {
				new Thread(new NearHotTask(this,
						callBack, mcontext, apList, latitude, longtitude))
						.start();
			} else {
				callBack.getNearHotError(2035, "传进来的aplist为空");
				nearHotRunning = false;
				return;
			}
		}

	}

	/**
	 * 更新本地账号
	 * 
	 * @param context
	 * @return
	 */
	@Override
	public synchronized boolean updateLocalAccounts(Context context) {
		// Synchronized, so concurrent calls run one at a time. A missing localVersion resets the
		// last update time to 0 and the version to "0" before the needsUpdate check. The result is
		// true when no update is needed.
		boolean result = true;

		String versionStr = WiFiinPreferences.getPreferenceString(context,
				"localVersion");
		if (versionStr == null || versionStr.length() <= 0) {
			WiFiinPreferences.setPreferenceLong(context,
					"KEY_UPDATE_LAST_TIME", 0);
			WiFiinPreferences.setPreferenceString(context,
					"localVersion", "0");
		}

		long time = WiFiinPreferences.getPreferenceLong(context,
				"KEY_UPDATE_LAST_TIME", 0);
		if (CommonUtils.needsUpdate(time)) {// 根据上次更新时间判断是否需要更新
			result = new ServerController().updateClientAccounts(context);
		} else {
			result = true;
			Log.d(TAG, "Already updated local account!");
		}

		return result;
	}

	/**
	 * 启动绑定同步任务，同一时间只启动一次
	 **/
	private void startBindSync(final Context mcontext) {
		// Returns at once while an earlier bind sync is flagged as running.
		if (bindSyncRunning)
			return;
		bindSyncRunning = true;
		new Thread(new BindSyncTask(this,
				mcontext)).start();
	}

	final void startLocalAccountUpdate(final Context context) {

		// The flag is set before the null check and cleared again for a null context, so a null
		// context does not leave later updates blocked.
		if (localUpdating) {
			Log.i(TAG, "Is being updated local account,please back!");
			return;
		}

		localUpdating = true;
		if (context != null) {
			new Thread(new LocalAccountUpdateTask(this,
					context)).start();
		} else {
			localUpdating = false;
			Log.i(TAG, "context 为空");
		}

	}

	/**
	 * Has no running guard; each call starts a new TimedSyncTask thread.
	 */
	private void startTimedSync(final Context context) {
		new Thread(new TimedSyncTask(
				this, context)).start();
	}

	/**
	 * Has no running guard; each call starts a new PeriodicTask thread.
	 */
	private void startPeriodicTask(final Context context) {
		new Thread(new PeriodicTask(this,
				context)).start();
	}

	/**
	 * On Wi-Fi, returns the current SSID with its double quotes removed, since Android wraps UTF-8
	 * SSIDs in quotes; for example "\"Cafe\"" becomes "Cafe". It returns "mobile" for mobile data,
	 * another network type, no active network or a null context.
	 */
	final String getCurrentNetType(Context context) {

		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm != null) {
				NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
				if (activeNetworkInfo != null) {
					int type = activeNetworkInfo.getType();
					if (ConnectivityManager.TYPE_WIFI == type) {
						return ((WifiManager) context
								.getSystemService(Context.WIFI_SERVICE))
								.getConnectionInfo().getSSID().replace("\"", "");

					} else if (ConnectivityManager.TYPE_MOBILE == type) {
						return "mobile";
					}
				}

			}
		} else {
			Log.e(TAG, "getCurrentNetType  context == null");
		}

		return "mobile";

	}
}
