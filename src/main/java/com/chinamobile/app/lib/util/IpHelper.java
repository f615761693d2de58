package com.chinamobile.app.lib.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：当前 Wi-Fi 连接和扫描结果
 */
public final class IpHelper {

    private final WifiManager wifiManager;

    public IpHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiInfo getWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    public String getSSID() {
        return getWifiInfo().getSSID();
    }

    public String getBSSID() {
        return getWifiInfo().getBSSID();
    }

    /**
     * The IPv4 address as WifiInfo gives it: the first octet in the lowest byte.
     */
    public int getIpAddress() {
        return getWifiInfo().getIpAddress();
    }

    /**
     * An ArrayList, which callers cast to.
     */
    public List<ScanResult> getScanResults() {
        return new ArrayList<ScanResult>(wifiManager.getScanResults());
    }
}
