/*
 * RetryableRequest that, on each doExec, builds a new GlobalConfigRequest, sets deviceID from
 * AccountManager and sends it. A successful status is passed straight to the listener. A failed
 * one first goes to testRetry, and the listener hears of it only when testRetry returns false.
 * doCancel cancels whichever request was built last.
 */
package com.sysaren.linkme.lib.biswifi.module.config.global;

import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.http.retry.RetryableRequest;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class GlobalConfigTask extends RetryableRequest<GlobalConfigResponse> {
    private GlobalConfigRequest request;

    GlobalConfigTask(HttpListener<GlobalConfigResponse> listener) {
        super(listener);
    }

    @Override
    protected void doExec() {
        request = new GlobalConfigRequest(new IRequestCallBack<GlobalConfigResponse>() {
            @Override
            public void onResponse(BaseStatus status, GlobalConfigResponse resp) {
                if (status.isSuccessful()) {
                    if (listener != null) {
                        listener.onResult(new HttpResult<>(status.code(), status.getThrowable(), resp));
                    }
                    return;
                }

                if (testRetry())
                    return;

                if (listener != null) {
                    listener.onResult(new HttpResult<>(status.code(), status.getThrowable(), resp));
                }
            }
        });
        // Read per attempt, so a retry sends the device id current at that time.
        request.deviceID = AccountManager.getInstance().getDeviceId();
        request.exec();
    }

    @Override
    protected void doCancel() {
        if (request != null) {
            request.cancel();
        }
    }
}
