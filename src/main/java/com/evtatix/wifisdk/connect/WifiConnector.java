/*
 * Joins the device to a named Wi-Fi hotspot and returns an integer status, with static helpers for
 * saved configurations, security strings, the current SSID and BSSID lookup. connect returns early
 * if already on the target, drops any other current network, reuses a matching saved configuration
 * or adds a new one, then enables it by reflection or through enableNetwork. A
 * ConnectStateReceiver and a periodic SSID poll both set connectedFlag, which a once-a-second loop
 * checks; on API 23 and up it also requests a Wi-Fi network whose callback fills boundNetwork.
 * connectedFlag and errorCode are never reset, and ConnectTask uses a new instance for each
 * attempt.
 */
package com.evtatix.wifisdk.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.evtatix.wifisdk.tools.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class WifiConnector {

	static String TAG = "WifiConntroler";
	/**
	 * Set by ConnectStateReceiver or by the SSID poll in connect, and never cleared afterwards.
	 */
	boolean connectedFlag = false;// 加入成功标记
	/**
	 * Set to -2 by ConnectStateReceiver on a supplicant authentication error; connect turns that
	 * into 2033.
	 */
	int errorCode= 0;

	/**
	 * Returns the first saved configuration whose unquoted SSID equals ssid and whose security
	 * class matches securityType, an encryption type string read through isSecurity. A null ssid,
	 * a null manager or any exception yields null.
	 */
	public static WifiConfiguration findConfiguredNetwork(String ssid,
			String securityType, WifiManager wifiManager) {
		WifiConfiguration wifiCong = null;
		if (ssid == null || wifiManager == null) {
			return wifiCong;
		}
		try {
			Log.e(TAG, "==========isExsits=======1====================");
			List<WifiConfiguration> configList = wifiManager
					.getConfiguredNetworks();
			if (configList != null && configList.size() > 0) {
				for (WifiConfiguration wifiConfiguration : configList) {
					if (wifiConfiguration != null) {
						// Saved SSIDs are stored in quotes, so they are stripped before an exact,
						// case-sensitive match.
						if (ssid.equals(wifiConfiguration.SSID.replaceAll(
								"\"", ""))) {

							Log.e(TAG, "=========isExsits==========2==================");
							// Both sides must agree: a secured type string needs a saved entry
							// with real key management, and an open one needs an entry without it;
							// for example "[WPA2-PSK-CCMP]" only matches an entry with WPA_PSK
							// set.
							if ((isSecurity(securityType) && hasKeyManagement(wifiConfiguration))
									|| (!isSecurity(securityType) && !hasKeyManagement(wifiConfiguration))) {

								Log.e(TAG, "=======isExsits============3==================");
								wifiCong = wifiConfiguration;
								break;
							}
						}
					}

				}
			}
		} catch (Exception e) {
			// A failure can only occur before a match, since a match breaks out at once, so this
			// path returns null.
			e.printStackTrace();
		}
		return wifiCong;
	}

	public static WifiConfiguration createConfiguration(String ssid,
			String password, String type, WifiManager wifiManager) {

		Log.i(TAG, "SSID = " + ssid + " Type = " + type);

		WifiConfiguration wifiConfiguration = null;

		// A null or empty ssid yields null.
		if (ssid != null && !ssid.equals("")) {

			wifiConfiguration = new WifiConfiguration();

			wifiConfiguration.allowedAuthAlgorithms.clear();
			wifiConfiguration.allowedGroupCiphers.clear();
			wifiConfiguration.allowedKeyManagement.clear();
			wifiConfiguration.allowedPairwiseCiphers.clear();
			wifiConfiguration.allowedProtocols.clear();
			wifiConfiguration.SSID = "\"" + ssid + "\"";

			// type is matched by substring and must not be null; WEP is tested first, so a string
			// containing both WEP and WPA-PSK gets the WEP setup.
			if (type.contains("WEP")) {
				wifiConfiguration.hiddenSSID = true;
				wifiConfiguration.wepKeys[0] = "\"" + password + "\"";
				wifiConfiguration.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.SHARED);
				wifiConfiguration.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.WEP104);
				wifiConfiguration.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.WEP40);
				wifiConfiguration.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.CCMP);
				wifiConfiguration.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.TKIP);
				wifiConfiguration.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.NONE);
				wifiConfiguration.wepTxKeyIndex = 0;
			} else if (type.contains("WPA-PSK")
					|| type.contains("WPA2-PSK-CCMP")) {
				Log.i(TAG, "====================" + ssid
						+ "=========================");
				// Wrapping the key in quotes makes WifiConfiguration read it as an ASCII
				// passphrase rather than hex.
				wifiConfiguration.preSharedKey = "\"" + password + "\"";
				wifiConfiguration.hiddenSSID = true;
				wifiConfiguration.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);
				wifiConfiguration.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.TKIP);
				wifiConfiguration.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				wifiConfiguration.allowedPairwiseCiphers
						.set(WifiConfiguration.PairwiseCipher.TKIP);
				wifiConfiguration.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.CCMP);
				wifiConfiguration.allowedPairwiseCiphers
						.set(WifiConfiguration.PairwiseCipher.CCMP);
				wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
			} else {
				wifiConfiguration.allowedAuthAlgorithms.clear();
				wifiConfiguration.allowedGroupCiphers.clear();
				wifiConfiguration.allowedKeyManagement.clear();
				wifiConfiguration.allowedPairwiseCiphers.clear();
				wifiConfiguration.allowedProtocols.clear();
				wifiConfiguration.SSID = "\"" + ssid + "\"";
				wifiConfiguration.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.NONE);
			}
		} else {
			Log.e(TAG, "创建热点配置错误......");
		}
		return wifiConfiguration;
	}

	/**
	 * ******* 获取当前网络类型**********
	 */
	public static String getCurrentNetType(Context context) {

		// Returns the mobile type name when mobile data is connected, else the unquoted SSID of a
		// connected Wi-Fi network, else an empty string; because connect compares this to the
		// target, an active mobile connection prevents a Wi-Fi match here.
		String type = "";

		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (manager != null) {

			NetworkInfo info3g = manager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = manager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info3g != null && info3g.isConnected()) {
				type = info3g.getTypeName();
			} else if (wifiInfo != null && wifiInfo.isConnected()) {
				wifiInfo.getTypeName();

				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					WifiInfo info = wifiManager.getConnectionInfo();
					if (info != null && info.getSSID() != null) {
						type = info.getSSID().replace("\"", "");
					}
				}
			}
		}
		Log.e(TAG, "===========getCurrentNetType==========" + type);
		return type;

	}

	public static String getBssid(Context context, String ssid) {
		// Returned unchanged when the manager is missing or no scan result has exactly this SSID.
		String bssid = "aabbccddeeff";

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(context.WIFI_SERVICE);
		if (wifiManager == null) {
			return bssid;
		}

		List<ScanResult> scanResults = wifiManager.getScanResults();
		if (scanResults != null && scanResults.size() > 0) {
			for (ScanResult sr : scanResults) {
				if (sr.SSID.equals(ssid)) {
					// Colons are removed and letters lowercased, so AA:BB:CC:00:11:22 becomes
					// aabbcc001122; the first scan result with the SSID wins.
					bssid = sr.BSSID.replace(":", "").toLowerCase();
					break;
				}
			}
		}
		return bssid;
	}

	// 向框架报告网络是否具有工作连通性
	public static void reportConnectivity(Context context, Network network) {
		Log.e(TAG, "向框架报告网络是否具有工作连通性");
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(context.CONNECTIVITY_SERVICE);
		// ConnectTask calls this only on API 23 and up, with the network returned by getNetwork.
		connectivityManager.reportNetworkConnectivity(network, true);
	}

	/**
	 * Disables the saved network that matches ssid and the encryption type securityType. Does
	 * nothing when context is null or nothing matches.
	 */
	public static void disableNetwork(Context context, String ssid, String securityType) {
		if (null != context) {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiConfiguration wifiCong = findConfiguredNetwork(ssid, securityType,
					wifiManager);
			if (wifiCong != null) {
				Log.i(TAG, "disableNetwork:" + wifiCong.SSID);
				wifiManager.disableNetwork(wifiCong.networkId);
			}
		}
	}

	public static boolean hasKeyManagement(WifiConfiguration wifiConfiguration) {
		boolean isType = false;
		Log.e(TAG, "===================4==================");
		// Index 0 is KeyMgmt.NONE, so an entry counts as keyed only if some bit from 1 up to the
		// last named KeyMgmt constant is set; WPA_PSK at index 1 gives true, while NONE alone
		// gives false.
		for (int i = 0; i < wifiConfiguration.allowedKeyManagement.size(); i++) {
			if (wifiConfiguration.allowedKeyManagement.get(i)) {
				Log.e(TAG, "k = " + i);
				if (i > 0 && i < WifiConfiguration.KeyMgmt.strings.length) {
					isType = true;
					break;
				}
			}
		}
		return isType;

	}

	/**
	 * Reads an encryption type string, matching by substring. Throws
	 * NullPointerException on null, so connect's open-network overload passes "".
	 */
	public static boolean isSecurity(String securityType) {
		boolean isSecurity = false;
		Log.e(TAG, "======isSecurity=============3==================" + securityType);
		// Matching by substring lets bracketed scan strings such as "[WPA2-PSK-CCMP][ESS]" count
		// as secured; an empty string counts as open.
		if (securityType.contains("WPA-PSK") || securityType.contains("WPA2-PSK")
				|| securityType.contains("WEP") || securityType.contains("WPA_EAP")) {
			isSecurity = true;
		} else {
			Log.e(TAG, "===================3.5==================" + securityType);
			isSecurity = false;
		}
		return isSecurity;
	}

	/**
	 * 获取当前连接热点的名称
	 */
	public static String getCurrentSsid(Context context) {
		String xssid = "";
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(context.WIFI_SERVICE);
		// 检测当前网络的SSID
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Placeholder values and a missing connection info leave the result as an empty string.
		if (wifiInfo != null && wifiInfo.getSSID() != null
				&& !wifiInfo.getSSID().trim().equals("0x")
				&& !wifiInfo.getSSID().trim().equals("<unknown ssid>")) {
			xssid = wifiInfo.getSSID().replace("\"", "");
			Log.e(TAG, "===========getCurrentNetType====2======" + xssid);
		}
		return xssid;

	}

	public static boolean isWpaPsk(String encryption) {
		// Uses the same substring test as the WPA branch of createConfiguration.
		if (encryption.contains("WPA-PSK")
				|| encryption.contains("WPA2-PSK-CCMP")) {
			return true;
		}
		return false;
	}

	/**
	 * Becomes non-null on the first bindWifiNetwork call, which makes every later call on this
	 * instance return early.
	 */
	private NetworkRequest networkRequest = null;
	/**
	 * The callback of the latest request made by any instance. A new request releases the one
	 * before it, so only the newest Wi-Fi request stays active.
	 */
	private static ConnectivityManager.NetworkCallback lastNetworkCallback = null;
	/**
	 * Filled by NetworkCallbackListener when the requested network becomes available; connect
	 * reads it in its wait loop, and getNetwork hands it to ConnectTask.
	 */
	Network boundNetwork = null;

	/**
	 * 
	 * 将Wifi网卡与普通的网络进行绑定
	 * 
	 * @param context
	 *            上下文
	 */
	private void bindWifiNetwork(Context context) {

		// Only the first call on an instance builds and files a request.
		if (networkRequest == null) {
			Log.e(TAG, "=====bindWifiNetwork 被调用");
		} else {
			Log.e(TAG, "=====bindWifiNetwork 已调用过");
			return;
		}

		// 1 创建网络请求实例 限制wifi传输
		networkRequest = new NetworkRequest.Builder()
		// 需要NetworkCapabilities.NET_CAPABILITY_INTERNET
		.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
		// 限制传输方式为TRANSPORT_WIFI
		.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.build();
		// 2 创建网络回调
		ConnectivityManager.NetworkCallback networkCallback = new NetworkCallbackListener(
				WifiConnector.this);

		// 3 获取ConnectivityManager 实例
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// 4 打开网络连接请求
		synchronized (WifiConnector.class) {
			// The class lock makes releasing the previous callback and registering this one a
			// single step across instances, so two connectors do not both keep a request active.
			if (lastNetworkCallback != null) {
				connectivityManager.unregisterNetworkCallback(lastNetworkCallback);
				lastNetworkCallback = null;
			}
			// Without the CHANGE_NETWORK_STATE permission this throws SecurityException, which
			// connect catches to fall back to plain SSID checks.
			connectivityManager.requestNetwork(networkRequest, networkCallback);
			lastNetworkCallback = networkCallback;
		}

	}

	/**
	 * 连接到热点
	 */
	public int connect(Context context, String ssid, AuthCancelToken cancelToken) {
		// Empty pwd and encryption select the open setup in createConfiguration and the open match
		// in findConfiguredNetwork.
		return connect(context, ssid, "", "", cancelToken);
	}

	/**
	 * 连接到热点
	 */
	public int connect(Context context, String ssid, String pwd,
			String encryption, AuthCancelToken cancelToken) {
		int ret;

		// A null or empty ssid returns 2041 before any Wi-Fi change is made.
		if (ssid == null || ssid.length() <= 0) {
			return 2041;
		}

		String currentNetType = getCurrentNetType(context);

		// When already on the target, this returns 1007 without registering a receiver or
		// requesting a network, so getNetwork then returns null.
		if (currentNetType != null && currentNetType.equals(ssid)) {
			Log.i(TAG, "系统热点跟要链接的热点相同了，认为链接成功");
			return 1007;
		}

		WifiManager wifiManager = null;

		// 解绑当前热点
		// 检测当前网络的SSID
		wifiManager = (WifiManager) context
				.getSystemService(context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				String strJson = wifiInfo.getSSID();
				// Any other current network is disabled, then re-enabled with disableOthers false;
				// the "0x" value is left alone.
				if (strJson != null
						&& !strJson.trim().equals("0x")
						&& !ssid.equalsIgnoreCase(strJson.replace("\"", ""))) {
					Log.i(TAG, "禁用热点：" + wifiInfo.getSSID());
					wifiManager.disableNetwork(wifiInfo.getNetworkId());
					wifiManager.enableNetwork(wifiInfo.getNetworkId(),
							false);
				}
			}

		}

		// 接连认证之前检查任务是否被取消
		if (cancelToken != null && cancelToken.isCancelled()) {
			Log.d(TAG, "business 任务被取消1");
			return 2053;
		}

		final ConnectStateReceiver receiver = new ConnectStateReceiver(this,
				context, ssid);
		Log.d(TAG, "=============注册广播接收者==================");
		// The receiver is registered before the network is enabled, so broadcasts from the join
		// are not missed; the second cancel check and each exit from the wait loop unregister it.
		registerStateReceiver(context, receiver);

		WifiConfiguration wcfg = findConfiguredNetwork(ssid, encryption,
				wifiManager);
		int sdkVersion = com.evtatix.wifisdk.common.DeviceIdentity.getOsVersion();
		int ack;
		// A saved match is reused only when DeviceIdentity.getOsVersion() is at least 6;
		// otherwise, or when there is no match, a new configuration is added.
		if (wcfg != null && sdkVersion >= 6) { // 最先检查以前是否链接过改热点
			Log.i(TAG, "tempConfig 不为空说明之前链接过该热点" + wcfg.networkId);
			// Reflection through WifiManager.connect is tried first, and enableNetwork with
			// disableOthers true is used when it returns false.
			if (!connectByReflection(wcfg.networkId, wifiManager))
				wifiManager.enableNetwork(wcfg.networkId, true);
		} else {
			// 创建热点配置
			WifiConfiguration wifiConfig = createConfiguration(ssid, pwd,
					encryption, wifiManager);
			// 添加到网络管理器
			ack = wifiManager.addNetwork(wifiConfig);
			Log.i(TAG, "热点创建成功，并开始加入 netid=" + ack);
			if (!connectByReflection(ack, wifiManager))
				wifiManager.enableNetwork(ack, true);
		}
		// 再次接连认证之前检查任务是否被取消
		if (cancelToken != null && cancelToken.isCancelled()) {
			Log.d(TAG, "business 任务被取消2");
			unregisterStateReceiver(context, receiver);
			return 2053;
		}

		// 等待热点加入成功
		ret = 2043;
		// Records that bindWifiNetwork threw SecurityException, which sends later passes to the
		// SSID-only check.
		boolean mf = false;
		// Up to 31 passes: each waits 1000 ms, plus another 1000 ms once connectedFlag is set and
		// i is over 2, and pass 30 returns 2016 without waiting; with the flag never set, that
		// times out after about 30 s.
		for (int i = 0; i <= 30; i++) {
			try {
				Log.i(TAG, "等待加入热点 i=" + i);
				// Success checks begin only from pass 3, so at least three one-second waits pass
				// first.
				if (connectedFlag && i > 2) {
					synchronized (this) {
						wait(1000);
					}
					// On API 23 and up, a Wi-Fi network is requested so that boundNetwork can be
					// filled.
					if (!mf && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0之后要求绑定网络链接
						try {
							bindWifiNetwork(context);
						} catch (SecurityException e) {
							mf = true;
							boundNetwork = null;
							Log.e(TAG, "收到没有权限错误，执行旧的逻辑-->" + e.toString());
							if (ssid.equals(getCurrentNetType(context))) {
								ret = 1007;
								Log.d(TAG, "=============注销广播接收者=======热点加入成功==========");
								unregisterStateReceiver(context, receiver);
								break;
							}
						}
						// Because && binds tighter than ||, this succeeds when boundNetwork is set
						// and the current SSID matches, or when getCurrentNetType alone matches,
						// ignoring case either way.
						if (boundNetwork != null
								&& ssid.equalsIgnoreCase(getCurrentSsid(context))
								|| ssid.equalsIgnoreCase(getCurrentNetType(context))) {
							ret = 1007;
							unregisterStateReceiver(context, receiver);
							break;
						}
					} else {
						Log.e(TAG, "ip 获取成功，进入认证逻辑 isConnAp="
								+ connectedFlag);
						if (ssid.equals(getCurrentNetType(context))) {
							ret = 1007;
							Log.d(TAG, "=============注销广播接收者=======热点加入成功==========");
							unregisterStateReceiver(context, receiver);
							break;
						}
					}

					// Checked only while connectedFlag is set, which ConnectStateReceiver sets
					// together with errorCode, so a wrong password ends the attempt with 2033 from
					// pass 3 on.
					if (errorCode ==  -2) {
						ret = 2033;
						com.evtatix.wifisdk.common.AppLog.info(TAG, "=====密码错误===");
						unregisterStateReceiver(context, receiver);
						return ret;// 密码错误，直接中断业务
					}
				}

				if (i == 30) {
					ret = 2016;
					Log.d(TAG, "=============注销广播接收者=======链接热点超时==========");
					unregisterStateReceiver(context, receiver);
					break;
				}

				// Cancellation is checked once per pass, so it takes effect within about one to
				// two seconds.
				if (cancelToken != null && cancelToken.isCancelled()) {
					Log.d(TAG, "business 任务被取消3");
					unregisterStateReceiver(context, receiver);
					return 2053;
				}

				synchronized (this) {
					wait(1000);
				}

				// Every third pass (3, 6, ..., 27) reads the current SSID directly, so
				// connectedFlag can be set even when no broadcast arrives; a mismatch never clears
				// it.
				if (i >= 3 && i % 3 == 0) {
					String xssid = "";
					WifiManager wifiManager2 = (WifiManager) context
							.getSystemService(context.WIFI_SERVICE);

					// 检测当前网络的SSID
					WifiInfo wifiInfo = wifiManager2.getConnectionInfo();

					if (wifiInfo != null && wifiInfo.getSSID() != null
							&& !wifiInfo.getSSID().trim().equals("0x")
							&& !wifiInfo.getSSID().trim().equals("<unknown ssid>")) {

						xssid = wifiInfo.getSSID().replace("\"", "");

						Log.e(TAG, "===========getCurrentNetType====2======"
								+ xssid);
					}
					if (ssid.equalsIgnoreCase(xssid)) {
						connectedFlag = true;
						Log.e(TAG, "主动检测到了系统WiFi已经成功加载上了   i=" + i);
					} else {
						Log.e(TAG, "主动检测到了系统WiFi加载失败 i=" + i + "  xssid=" + xssid);

					}

				}

			} catch (Exception e) {
				// Any exception in a pass, including an interrupted wait, unregisters the receiver
				// and returns 2042.
				Log.d(TAG, "=============注销广播接收者=======加入热点时发生异常=========="
						+ e.toString());
				unregisterStateReceiver(context, receiver);
				return 2042;
			}

		}
		return ret;
	}

	/**
	 * 返回绑定的系统网络
	 */
	public Network getNetwork() {
		// Null unless the Wi-Fi request's callback has fired, as after the 1007 fast path or below
		// API 23.
		return boundNetwork;
	}

	// 注册广播接受者
	public void registerStateReceiver(Context context, BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Covers the supplicant and network state actions, the two that ConnectStateReceiver
		// handles.
		context.registerReceiver(receiver, filter);
	}

	public boolean connectByReflection(int netId, WifiManager wifiManager) {
		// On API 21 and below this returns false at once, so connect falls back to enableNetwork.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
			return false;
		else {
			boolean ack = true;
			try {

				Method connect = null;
				Method[] methods = wifiManager.getClass().getDeclaredMethods();
				// Looks through WifiManager's declared methods for one named connect, ignoring
				// case, whose first parameter is int; when several qualify, the last in declared
				// order is kept.
				for (Method method : methods) {
					// public void connect (int networkId, ActionListener
					// listener)
					if ("connect".equalsIgnoreCase(method.getName())) {
						Class<?>[] parameterTypes = method.getParameterTypes();
						if (parameterTypes != null && parameterTypes.length > 0
								&& "int".equalsIgnoreCase(parameterTypes[0].getName())) {
							connect = method;
						}
					}
				}

				if (connect != null) {
					String methodName = connect.getName();
					Log.e(TAG, "方法的名字：" + methodName);
					// Called as connect(netId, null), so no listener receives the outcome; true
					// means only that the call returned.
					connect.invoke(wifiManager, netId, null);
				} else {
					ack = false;
				}

			} catch (InvocationTargetException e) {
				e.printStackTrace();
				Log.e(TAG, "addNetwork--->" + e.toString());
				ack = false;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				Log.e(TAG, "addNetwork--->" + e.toString());
				ack = false;
			}

			return ack;
		}

	}

	// 注销广播接受者
	public void unregisterStateReceiver(Context context, BroadcastReceiver receiver) {
		// A null receiver is ignored.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}

}
