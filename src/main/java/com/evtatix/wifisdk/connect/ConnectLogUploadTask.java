package com.evtatix.wifisdk.connect;

import android.content.Context;

import com.evtatix.wifisdk.common.DeviceIdentity;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.common.UserIdProvider;
import com.evtatix.wifisdk.controller.ServerController;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a log-on (notifyConnection) or a log-off or failure with its offline code (the offline
 * interface) of one hotspot to the server.
 */
class ConnectLogUploadTask implements Runnable {
    private final SDK sdk;
    private final Context context;
    private final boolean isConnect;
    private final int apId;
    private final String ssid;
    private final String remoteAddress;
    private final String nextUrl;
    private final int offlineCode;

    ConnectLogUploadTask(SDK sdk, Context context, boolean isConnect, int apId, String ssid,
            String remoteAddress, String nextUrl, int offlineCode) {
        this.sdk = sdk;
        this.context = context;
        this.isConnect = isConnect;
        this.apId = apId;
        this.ssid = ssid;
        this.remoteAddress = remoteAddress;
        this.nextUrl = nextUrl;
        this.offlineCode = offlineCode;
    }

    @Override
    public void run() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", UserIdProvider.getUserId(context));
        params.put("token", UserIdProvider.getToken(context));
        params.put("apid", apId);
        params.put("ssid", ssid);
        params.put("remoteAddress", remoteAddress);
        params.put("nextUrl", nextUrl);
        params.put("time", DeviceIdentity.getTime());
        params.put("clientVersion", "2.7.20");
        params.put("os", 0);
        ServerController server = new ServerController();
        if (isConnect) {
            server.notifyConnection(JsonUtils.mapToJson(params));
        } else {
            params.put("offlineCode", offlineCode);
            server.logout(JsonUtils.mapToJson(params));
        }
    }
}
