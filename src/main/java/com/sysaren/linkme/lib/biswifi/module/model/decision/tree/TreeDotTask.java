/*
 * Retryable request that asks the server for a newer tree model. Each time doExec runs, it builds
 * a new TreeDotRequest. The request carries the device id, the given timestamp, an eight-digit
 * nonce, and a SHA-256 signature made with the app key over those three values. The outcome is
 * then passed to the listener.
 */
package com.sysaren.linkme.lib.biswifi.module.model.decision.tree;

import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.http.retry.RetryableRequest;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class TreeDotTask extends RetryableRequest<TreeDotResponse> {
    private long timestamp;
    private TreeDotRequest request;

    TreeDotTask(long timestamp, HttpListener<TreeDotResponse> listener) {
        super(listener);
        this.timestamp = timestamp;
    }

    @Override
    protected void doExec() {
        request = new TreeDotRequest(new IRequestCallBack<TreeDotResponse>() {
            @Override
            public void onResponse(BaseStatus status, TreeDotResponse data) {
                // Successes go straight to the listener. A failure reaches it only when testRetry
                // returns false; when testRetry returns true, the listener is not called for this
                // attempt.
                if (status.isSuccessful()) {
                    if (listener != null) {
                        listener.onResult(new HttpResult<>(status.code(), status.getThrowable(), data));
                    }
                } else {
                    if (!testRetry()) {
                        if (listener != null) {
                            listener.onResult(new HttpResult<>(status.code(), status.getThrowable(), data));
                        }
                    }
                }
            }
        });
        request.deviceId = AccountManager.getInstance().getDeviceId();
        request.lastUpdatedTime = String.valueOf(timestamp);
        // A fresh nonce and signature are generated each time doExec runs.
        request.nonce = SecureUtils.randomDigits(8);
        request.signature = SecureUtils.signSha256WithAppKey(request.deviceId, request.lastUpdatedTime, request.nonce);
        request.exec();
    }

    @Override
    protected void doCancel() {
        // Null until doExec has run, so cancelling before exec does nothing here.
        if (request != null) {
            request.cancel();
        }
    }
}
