package com.evtatix.wifisdk.connect;

import android.content.Context;

import com.evtatix.wifisdk.controller.ServerController;
import com.evtatix.wifisdk.entity.SDKServiceData;

/**
 * Binds the partner's user: logs on to the server with the partner key and user id, which stores
 * the user id and token, and posts the result to SDK's handler: 1 bound, -1 the account is logged
 * on elsewhere (status -115), 0 failed.
 */
class MemberBindTask implements Runnable {
    private final SDK sdk;
    private final Context context;
    private final String partnerUserId;
    private final String partnerKey;

    MemberBindTask(SDK sdk, Context context, String partnerUserId, String partnerKey) {
        this.sdk = sdk;
        this.context = context;
        this.partnerUserId = partnerUserId;
        this.partnerKey = partnerKey;
    }

    @Override
    public void run() {
        SDKServiceData reply = new ServerController().login(context, partnerKey, partnerUserId);
        int what = reply == null ? 0 : reply.getStatus() == 1 ? 1 : reply.getStatus() == -115 ? -1 : 0;
        sdk.uiHandler.sendEmptyMessage(what);
    }
}
