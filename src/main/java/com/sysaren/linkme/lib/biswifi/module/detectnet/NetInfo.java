/*
 * Holds the current Wi-Fi connection and its detection results, and NetDetectMgr changes it.
 * updateNetState fills the identity fields from WifiInfo and clears probe results only when the id
 * derived from ssid and bssid changes. updateNetCapability counts probe results and decides which
 * one is published, holding back repeated timeouts and a first failure.
 */
package com.sysaren.linkme.lib.biswifi.module.detectnet;

import android.annotation.SuppressLint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;

public class NetInfo {
    public String id;//hash of ssid + bssid
    public int netId;
    public String ssid;
    public String bssid;
    public int rssi;
    public String ipAddress;
    public String macAddress;
    public NetState netState;
    public NetSignal netSignal;
    public NetCapability netCapability;
    /**
     * Counts capability results since the last state reset; publishNetCapabilityCounter records
     * the count at which the published value was last set.
     */
    public long netCapabilityCounter;
    public NetCapability publishNetCapability;
    public long publishNetCapabilityCounter;
    public NetQuality netQuality;
    public NetDither netDither;

    public NetInfo() {
        reset();
    }

    protected void reset() {
        id = "";
        netId = 0;
        ssid = "";
        bssid = "";
        rssi = 0;
        ipAddress = "";
        macAddress = "";
        resetStates();
    }

    private void resetStates() {
        netState = NetState.UnKnown;
        netSignal = NetSignal.UnKnown;
        netCapability = NetCapability.UnKnown;
        netCapabilityCounter = 0;
        publishNetCapability = NetCapability.UnKnown;
        publishNetCapabilityCounter = 0;
        netQuality = NetQuality.Unknown;
        netDither = NetDither.UnKnown;
    }

    void updateSignal(int rssi) {
        // calculateSignalLevel maps rssi to levels 0 to 3; only 3 is Strong, 2 is Normal, and 0 or
        // 1 both become Poor.
        int _level = WifiManager.calculateSignalLevel(rssi, 4);
        if (_level == 3) {
            netSignal = NetSignal.Strong;
        } else if (_level == 2) {
            netSignal = NetSignal.Normal;
        } else {
            netSignal = NetSignal.Poor;
        }
    }

    void updateNetCapability(NetCapability value) {
        netCapability = value;
        ++netCapabilityCounter;

        //超时结果仅在尚未发布过或距上次发布已检测三次后才发布
        if (netCapability == NetCapability.ConnectTimeout || netCapability == NetCapability.SocketTimeout) {
            // Example: a timeout published at count 2 blocks timeouts at counts 3 and 4; at count
            // 5, 2 + 3 <= 5 lets it publish again. Any published non-timeout result moves the base
            // count, since it publishes at once.
            boolean shouldPublish = publishNetCapabilityCounter <= 0 || publishNetCapabilityCounter + 3 <= netCapabilityCounter;
            if (shouldPublish) {
                publishNetCapability = netCapability;
                publishNetCapabilityCounter = netCapabilityCounter;
            }
        } else if (netCapability == NetCapability.Fail && netCapabilityCounter == 1) {
            //首次检测结果为 Fail 时不发布
        } else {
            // Every other result publishes at once, including Fail from the second result on.
            publishNetCapability = netCapability;
            publishNetCapabilityCounter = netCapabilityCounter;
        }
    }

    @SuppressLint("HardwareIds")
    void updateNetState(NetState value, WifiInfo connectedInfo) {
        if (value == NetState.Connected) {
            String oldNetId = id;
            // connectedInfo must be non-null for Connected; NetDetectMgr passes Connected only
            // with a non-null WifiInfo.
            netId = connectedInfo.getNetworkId();
            ssid = WifiUtils.stripQuotes(connectedInfo.getSSID());
            bssid = connectedInfo.getBSSID();
            // Reconnecting to the same ssid and bssid keeps the id, so earlier capability results
            // survive; a different access point gives a new id and clears them.
            id = SecureUtils.sha1Sorted(ssid + bssid);
            rssi = connectedInfo.getRssi();
            ipAddress = WifiUtils.formatIpAddress(connectedInfo.getIpAddress());
            macAddress = connectedInfo.getMacAddress();

            //是否是新的WiFi
            if (!id.equals(oldNetId)) {
                //重置之前获取到的值
                resetStates();
            }
            updateSignal(rssi);
        } else if (value == NetState.Disconnected) {
            //短暂连接的话，不清理所以信息
            if (netState != NetState.Connected) {
                // Going from Connected to Disconnected keeps identity and results; a Disconnected
                // arriving from any other state clears everything.
                reset();
            }
        } else {
            // Enabled, Disabled and UnKnown wipe every field before the new state is stored.
            reset();
        }
        netState = value;
    }

    @Override
    public String toString() {
        return "id:" + id + ", " +
                "netId:" + netId + ", " +
                "ssid:" + ssid + ", " +
                "bssid:" + bssid + ", " +
                "rssi:" + rssi + ", " +
                "ipAddress:" + ipAddress + ", " +
                "macAddress:" + macAddress + ", " +
                "netState:" + netState + ", " +
                "netSignal:" + netSignal + ", " +
                "netCapability:" + netCapability + ", " +
                "netCapabilityCounter:" + netCapabilityCounter + ", " +
                "publishNetCapability:" + publishNetCapability + ", " +
                "publishNetCapabilityCounter:" + publishNetCapabilityCounter + ", " +
                "netQuality:" + netQuality + ", " +
                "netDither:" + netDither;
    }
}
