/*
 * Turns Wi-Fi broadcasts seen during one WifiConnector.connect call into flags on that connector.
 * A connected network-state change sets connectedFlag when the current SSID, with quotes removed,
 * equals the target. A supplicant authentication error sets errorCode to -2 and also sets
 * connectedFlag, so the connect loop reaches its password check.
 */
package com.evtatix.wifisdk.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evtatix.wifisdk.tools.Log;

class ConnectStateReceiver extends BroadcastReceiver {
	final WifiConnector owner;
	private Context context = null;
	private String targetSsid = "";

	public ConnectStateReceiver(WifiConnector owner, Context context, String targetSsid) {
		this.owner = owner;
		this.context = context;
		this.targetSsid = targetSsid;
	}

	@Override
	public void onReceive(Context receiverContext, Intent intent) {
		String action = intent.getAction();
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info != null) {
				NetworkInfo.State state = info.getState();
				if (state == NetworkInfo.State.CONNECTED) {

					WifiManager wifiManager = null;
					// 检测当前网络的SSID
					wifiManager = (WifiManager) this.context.getSystemService(context.WIFI_SERVICE);

					if (wifiManager != null) {
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						if (wifiInfo != null && wifiInfo.getSSID() != null
								&& wifiInfo.getSSID().replace("\"", "").equals(targetSsid)) {
							owner.connectedFlag = true;
						}
					}
				}
			}

		} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
			// A missing extra gives the default, which is not 1; the value 1 is
			// WifiManager.ERROR_AUTHENTICATING.
			int exrror = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 10);
			if (exrror == 1) {
				Log.i(WifiConnector.TAG, "========密码错误=======");
				owner.errorCode = -2;
				owner.connectedFlag = true;
			}
		}
	}
}
