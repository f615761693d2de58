package com.evtatix.wifisdk.connect;

import android.content.Context;

/**
 * Runs SDK.updateLocalAccounts, then clears SDK's localUpdating.
 */
class LocalAccountUpdateTask implements Runnable {
    private final SDK sdk;
    private final Context context;

    LocalAccountUpdateTask(SDK sdk, Context context) {
        this.sdk = sdk;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            sdk.updateLocalAccounts(context);
        } finally {
            sdk.localUpdating = false;
        }
    }
}
