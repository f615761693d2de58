package com.evtatix.wifisdk.connect;

import android.content.Context;

import com.evtatix.wifisdk.controller.ServerController;
import com.evtatix.wifisdk.entity.Ap;
import com.evtatix.wifisdk.sdk.GetNearHotCallBack;

import java.util.List;

/**
 * Picks from the networks the caller sees the ones the SDK can log on to (filterNearbyAps) and
 * hands them to the callback, then clears SDK's nearHotRunning.
 */
class NearHotTask implements Runnable {
    private final SDK sdk;
    private final GetNearHotCallBack callBack;
    private final Context context;
    private final List<Ap> aps;
    private final double latitude;
    private final double longitude;

    NearHotTask(SDK sdk, GetNearHotCallBack callBack, Context context, List<Ap> aps, double latitude, double longitude) {
        this.sdk = sdk;
        this.callBack = callBack;
        this.context = context;
        this.aps = aps;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void run() {
        try {
            callBack.getNearHotSuccess(new ServerController().filterNearbyAps(context, aps, latitude, longitude));
        } catch (Exception e) {
            callBack.getNearHotError(2042, e.toString());
        } finally {
            sdk.nearHotRunning = false;
        }
    }
}
