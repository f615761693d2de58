package com.evtatix.wifisdk.connect;

import android.content.Context;

import com.evtatix.wifisdk.common.DeviceIdentity;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.common.UserIdProvider;
import com.evtatix.wifisdk.controller.ServerController;
import com.evtatix.wifisdk.entity.ApLocationInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads the networks the phone sees around it, with the place given, to the server
 * (upLoadApInfo), then clears SDK's neighboringUploading.
 */
class NeighboringUploadTask implements Runnable {
    private final SDK sdk;
    private final Context context;
    private final String province;
    private final String city;
    private final String latitude;
    private final String longitude;

    NeighboringUploadTask(SDK sdk, Context context, String province, String city, String latitude, String longitude) {
        this.sdk = sdk;
        this.context = context;
        this.province = province;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void run() {
        try {
            List<ApLocationInfo> wifis = sdk.scanNeighboringWiFi(context, province, city, latitude, longitude);
            if (wifis != null) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("userId", UserIdProvider.getUserId(context));
                params.put("token", UserIdProvider.getToken(context));
                params.put("apList", wifis);
                params.put("time", DeviceIdentity.getTime());
                params.put("clientVersion", "2.7.20");
                params.put("os", 0);
                new ServerController().uploadApInfo(JsonUtils.toJson(params));
            }
        } finally {
            sdk.neighboringUploading = false;
        }
    }
}
