package com.evtatix.wifisdk.connect;

import android.content.Context;

import com.evtatix.wifisdk.event.EventUtils;

/**
 * Uploads the events saved since the last upload.
 */
class PeriodicTask implements Runnable {
    private final Context context;

    PeriodicTask(SDK sdk, Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        EventUtils.uploadPendingEvents(context);
    }
}
