/*
 * Wraps SsidConfigRequest in the retry handling of RetryableRequest. doExec builds and runs a
 * fresh request with the stored timestamp, and doCancel cancels the current one. Results reach the
 * listener as an HttpResult holding the status code, error and response.
 */
package com.sysaren.linkme.lib.biswifi.module.config.ssid;

import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.RetryableRequest;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class SsidConfigTask extends RetryableRequest<SsidConfigResponse> {

    private SsidConfigRequest request;
    private long timestamp;

    SsidConfigTask(long timestamp, HttpListener<SsidConfigResponse> listener) {
        super(listener);
        this.timestamp = timestamp;
    }

    @Override
    protected void doCancel() {
        if (this.request != null) {
            this.request.cancel();
        }
    }

    @Override
    protected void doExec() {
        IRequestCallBack<SsidConfigResponse> callback = new IRequestCallBack<SsidConfigResponse>() {
            @Override
            public void onResponse(BaseStatus status, SsidConfigResponse response) {
                handleResult(status, response);
            }

            // A successful status is passed on at once. On failure, testRetry decides whether
            // another attempt follows, and the listener hears of the failure only when it returns
            // false.
            public void handleResult(BaseStatus status, SsidConfigResponse response) {
                if (status.isSuccessful()) {
                    if (listener != null) {
                        listener.onResult(new HttpResult<SsidConfigResponse>(status.code(),
                                status.getThrowable(), response));
                    }
                } else {
                    if (!testRetry()) {
                        if (listener != null) {
                            listener.onResult(new HttpResult<SsidConfigResponse>(status.code(),
                                    status.getThrowable(), response));
                        }
                    }
                }
            }
        };

        // The field is replaced on each attempt so that doCancel targets the latest request.
        request = new SsidConfigRequest(callback);
        request.updatedTimestamp = this.timestamp;
        request.exec();
    }
}
