/*
 * Runs one signed POST for the repository download under the retry framework. Each doExec builds a
 * fresh SsidRepoRequest, fills and signs it, and runs it, while doCancel cancels whichever request
 * was built last. A success goes straight to the listener; a failure reaches the listener only
 * when testRetry() returns false.
 */
package com.sysaren.linkme.lib.biswifi.module.repo;

import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.http.retry.RetryableRequest;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class SsidRepoExTask extends RetryableRequest<SsidRepoResponse> {

    /**
     * Number of entries asked for, sent as the count parameter; SsidRepoMgr passes 2000.
     */
    private int count;
    private SsidRepoRequest request;

    SsidRepoExTask(int count, HttpListener<SsidRepoResponse> listener) {
        super(listener);
        this.count = count;
    }

    @Override
    protected void doCancel() {
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    protected void doExec() {
        request = new SsidRepoRequest(new IRequestCallBack<SsidRepoResponse>() {

            @Override
            public void onResponse(BaseStatus status, SsidRepoResponse response) {
                if (status.isSuccessful()) {
                    if (listener != null) {
                        listener.onResult(new HttpResult<>(status.code(), status.getThrowable(), response));
                    }
                } else {
                    if (!testRetry()) {
                        if (listener != null) {
                            listener.onResult(new HttpResult<>(status.code(), status.getThrowable(), response));
                        }
                    }
                }
            }

        });
        // Every field read by signSha1 has to be set before the signature is computed, so it comes
        // last. The signature covers deviceId, timestamp, deviceId, count, timestamp and nonce in
        // that order, and each attempt draws a new timestamp and 8-digit nonce.
        request.deviceId = AccountManager.getInstance().getDeviceId();
        request.count = String.valueOf(count);
        request.timestamp = String.valueOf(TimeUtils.currentTimeMillis());
        request.nonce = SecureUtils.randomDigits(8);
        request.signature = SecureUtils.signSha1(request.deviceId, request.timestamp, request.deviceId, request.count, request.timestamp, request.nonce);
        request.exec();
    }

}
