/*
 * Callback contract that NetworkMonitor invokes for wifi, connectivity, scan, signal-strength and
 * authentication events.
 */
package com.sysaren.linkme.lib.biswifi.network;

import android.net.NetworkInfo;

public interface NetworkStateListener {
    void onAuthError();

    void onWifiStateChanged(int wifiState);

    void onNetworkStateChanged(NetworkInfo networkInfo);

    void onScanResults();

    void onRssiChanged();
}
