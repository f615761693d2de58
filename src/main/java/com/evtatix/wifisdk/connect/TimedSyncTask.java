package com.evtatix.wifisdk.connect;

import android.content.Context;

import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.controller.ServerController;
import com.evtatix.wifisdk.entity.SwitchClass;

/**
 * Refreshes the hotspot list and the module config from the server when their next times in the
 * stored refresh settings have come.
 */
class TimedSyncTask implements Runnable {
    private final Context context;

    TimedSyncTask(SDK sdk, Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        SwitchClass config = CommonUtils.getSwitchConfig(context);
        ServerController server = new ServerController();
        if (config.getApListNextUpdataTime() <= System.currentTimeMillis()) {
            server.refreshApList(context);
        }
        if (config.getModuleConfigNextTime() <= System.currentTimeMillis()) {
            server.refreshModuleConfig(context);
        }
    }
}
