/*
 * Stores each network that ConnectivityManager reports available for bindWifiNetwork's Wi-Fi
 * request into its WifiConnector's boundNetwork, which connect then checks.
 */
package com.evtatix.wifisdk.connect;

import android.net.ConnectivityManager;
import android.net.Network;

import com.evtatix.wifisdk.tools.Log;

/**
 * 
 * 网络请求回调，记录可用的网络
 * 
 *
 */
class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {

	final WifiConnector owner;

	NetworkCallbackListener(WifiConnector owner) {
		this.owner = owner;
	}

	@Override
	public void onAvailable(Network network) {
		Log.e(WifiConnector.TAG, "network=" + network.toString());
		owner.boundNetwork = network;
	}
}
