package com.evtatix.wifisdk.connect;

import android.content.Context;

import com.evtatix.wifisdk.common.DeviceIdentity;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.common.UserIdProvider;
import com.evtatix.wifisdk.controller.ServerController;
import com.evtatix.wifisdk.entity.SDKServiceData;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the server the user is still on the hotspot SDK holds (sendHeart) and hands the caller's
 * heartbeat callback 1 when the server took it, else 0.
 */
class HeartbeatTask implements Runnable {
    private final SDK sdk;
    private final Context context;
    private final int userId;
    private final String partnerUserId;

    HeartbeatTask(SDK sdk, Context context, int userId, String partnerUserId) {
        this.sdk = sdk;
        this.context = context;
        this.userId = userId;
        this.partnerUserId = partnerUserId;
    }

    @Override
    public void run() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("token", UserIdProvider.getToken(context));
        params.put("sdkPartnerUserId", partnerUserId);
        params.put("apid", sdk.apId);
        params.put("ssid", sdk.ssid);
        params.put("time", DeviceIdentity.getTime());
        params.put("clientVersion", "2.7.20");
        params.put("os", 0);
        SDKServiceData reply = new ServerController().sendHeartbeat(JsonUtils.mapToJson(params));
        if (sdk.wifiCallback != null) {
            sdk.wifiCallback.heartbeat(reply != null && reply.getStatus() == 1 ? 1 : 0);
        }
    }
}
