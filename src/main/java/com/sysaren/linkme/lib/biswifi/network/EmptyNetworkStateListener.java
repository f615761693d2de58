/*
 * Gives every NetworkStateListener callback an empty body, so a caller can subclass it and
 * override only the events it cares about.
 */
package com.sysaren.linkme.lib.biswifi.network;

import android.net.NetworkInfo;

public class EmptyNetworkStateListener implements NetworkStateListener {
    @Override
    public void onAuthError() {

    }

    @Override
    public void onWifiStateChanged(int wifiState) {

    }

    @Override
    public void onNetworkStateChanged(NetworkInfo networkInfo) {

    }

    @Override
    public void onScanResults() {

    }

    @Override
    public void onRssiChanged() {

    }
}
