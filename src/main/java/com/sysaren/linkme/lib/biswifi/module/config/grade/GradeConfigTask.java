/*
 * RetryableRequest that, on each doExec, builds and signs a new GradeConfigRequest and sends it. A
 * successful status goes straight to the listener. A failed one is offered to testRetry first and
 * reaches the listener only when testRetry returns false. doCancel cancels the request built last.
 */
package com.sysaren.linkme.lib.biswifi.module.config.grade;

import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.http.retry.RetryableRequest;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class GradeConfigTask extends RetryableRequest<GradeConfigResponse> {
    private GradeConfigRequest request;

    GradeConfigTask(HttpListener<GradeConfigResponse> listener) {
        super(listener);
    }

    @Override
    protected void doExec() {
        request = new GradeConfigRequest(new IRequestCallBack<GradeConfigResponse>() {
            @Override
            public void onResponse(BaseStatus status, GradeConfigResponse resp) {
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
        try {
            // Each attempt gets a fresh millisecond timestamp and an 8-digit nonce, so a retry is
            // signed anew.
            request.timestamp = String.valueOf(TimeUtils.currentTimeMillis());
            request.nonce = SecureUtils.randomDigits(8);
            // The signed values are moduleCode, configCode, timestamp and nonce, in that order;
            // changing any field or the order changes the signature.
            request.signature = SecureUtils.signWithAppKey(new String[]{request.moduleCode, request.
                    configCode, request.timestamp, request.nonce});
            request.exec();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doCancel() {
        if (request != null) {
            request.cancel();
        }
    }
}
