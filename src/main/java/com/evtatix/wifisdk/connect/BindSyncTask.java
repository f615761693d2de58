package com.evtatix.wifisdk.connect;

import android.content.Context;

import com.evtatix.wifisdk.controller.ServerController;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

/**
 * Logs the bound user on to the server again with the stored partner key and user id, so the
 * stored user id and token follow the server's, then clears SDK's bindSyncRunning.
 */
class BindSyncTask implements Runnable {
    private final SDK sdk;
    private final Context context;

    BindSyncTask(SDK sdk, Context context) {
        this.sdk = sdk;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            new ServerController().login(context, WiFiinPreferences.getPreferenceString(context, "sdkpartnerkey"),
                    WiFiinPreferences.getPreferenceString(context, "sdkpartneruserid"));
        } finally {
            sdk.bindSyncRunning = false;
        }
    }
}
