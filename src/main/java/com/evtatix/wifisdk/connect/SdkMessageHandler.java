/*
 * Turns bind-result messages into calls on the SDK's member bind callback, skipping the call when
 * the callback is null. A what of -1 reports failure 2027 (account already logged in on another
 * device), 0 reports failure 2004, and 1 starts the local account update before reporting success.
 * Other values do nothing.
 */
package com.evtatix.wifisdk.connect;

import android.os.Handler;
import android.os.Message;

import com.evtatix.wifisdk.tools.Log;

class SdkMessageHandler extends Handler {
    final SDK sdk;

    SdkMessageHandler(SDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case -1:
                Log.i(sdk.TAG, "此账号已在其他设备登录，请注销后再试");
                if (sdk.memberBindCallback != null)
                    sdk.memberBindCallback.onFail(2027,
                            "此账号已在其他设备登录，请注销后再试");
                break;
            case 0:// 向外通知绑定失败
                Log.i(sdk.TAG, "向外通知绑定失败");
                if (sdk.memberBindCallback != null)
                    sdk.memberBindCallback.onFail(2004, "绑定失败");
                break;
            case 1:// 向外通知绑定成功
                sdk.startLocalAccountUpdate(sdk.context);
                Log.i(sdk.TAG, "向外通知绑定成功");

                if (sdk.memberBindCallback != null)
                    sdk.memberBindCallback.onSuccess();
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
