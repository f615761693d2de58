/*
 * Connectivity callback that logs each newly available network and stores it in the owning
 * controller's boundNetwork field, overwriting any earlier value.
 */
package com.evtatix.wifisdk.controller;

import android.net.ConnectivityManager;
import android.net.Network;

import com.evtatix.wifisdk.tools.Log;

class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    final WifiAuthController owner;

    NetworkChangeCallback(WifiAuthController wifiAuthController) {
        super();
        this.owner = wifiAuthController;
    }

    @Override
    public void onAvailable(Network network) {
        Log.e(owner.tag, "network=" + network.toString());
        owner.boundNetwork = network;
    }
}
