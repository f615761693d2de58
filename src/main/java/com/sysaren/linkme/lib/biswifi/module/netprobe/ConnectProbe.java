package com.sysaren.linkme.lib.biswifi.module.netprobe;

import android.content.Context;
import android.net.wifi.WifiInfo;

import com.sysaren.linkme.lib.biswifi.network.WifiUtils;

/**
 * The state of the Wi-Fi association: whether it is complete with an address, and its signal,
 * link speed and frequency.
 */
class ConnectProbe extends ProbeTask {
    private final Context context;

    ConnectProbe(Context context, ProbeListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    protected void execute() {
        WifiInfo info = WifiUtils.getConnectionInfo(context);
        result = new ProbeResult("connect", System.currentTimeMillis(), WifiUtils.getConnectedInfo(context) != null);
        if (info != null) {
            result.put("bssid", info.getBSSID());
            result.put("rssi", info.getRssi());
            result.put("linkSpeed", info.getLinkSpeed());
            result.put("frequency", info.getFrequency());
            result.put("state", String.valueOf(info.getSupplicantState()));
        }
        finish();
    }
}
