package com.nordetra.api.ctwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Hands the Wi-Fi broadcasts WifiUtil registers for on to it. Other actions are ignored.
 */
class WifiEventReceiver extends BroadcastReceiver {
    private final WifiUtil wifiUtil;

    WifiEventReceiver(WifiUtil wifiUtil) {
        this.wifiUtil = wifiUtil;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            wifiUtil.handleWifiStateChange(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN));
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            wifiUtil.handleNetworkStateChanged((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO),
                    intent.getStringExtra(WifiManager.EXTRA_BSSID));
        } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
            wifiUtil.handleSignalChanged(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -127));
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            wifiUtil.connectFromScanResults(wifiUtil.getScanResults());
        }
    }
}
