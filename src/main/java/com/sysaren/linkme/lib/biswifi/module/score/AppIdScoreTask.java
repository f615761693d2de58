/*
 * Runs the score download under the retry framework. Each doExec builds a new AppIdScoreRequest
 * with the current device id and runs it, and doCancel cancels the latest one. A success goes to
 * the listener at once; a failure goes only when testRetry() returns false.
 */
package com.sysaren.linkme.lib.biswifi.module.score;

import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.http.retry.RetryableRequest;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class AppIdScoreTask extends RetryableRequest<AppIdScoreResponse> {

    /**
     * Replaced on every doExec and null until the first one, which is why doCancel checks it.
     */
    private AppIdScoreRequest request;

    AppIdScoreTask(HttpListener<AppIdScoreResponse> listener) {
        super(listener);
    }

    @Override
    protected void doCancel() {
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    protected void doExec() {
        request = new AppIdScoreRequest(new IRequestCallBack<AppIdScoreResponse>() {

            @Override
            public void onResponse(BaseStatus status, AppIdScoreResponse response) {
                if (status.isSuccessful()) {
                    if (listener != null) {
                        listener.onResult(new HttpResult<>(status.code(), status.getThrowable(), response));
                    }
                } else {
                    // A failure that reaches the listener carries the status code, the throwable
                    // and whatever response was passed in.
                    if (!testRetry()) {
                        if (listener != null) {
                            listener.onResult(new HttpResult<>(status.code(), status.getThrowable(), response));
                        }
                    }
                }
            }

        });
        request.deviceId = AccountManager.getInstance().getDeviceId();
        request.exec();
    }

}
