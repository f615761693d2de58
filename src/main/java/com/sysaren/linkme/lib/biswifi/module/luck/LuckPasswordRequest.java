/*
 * Fetches passwords for a set of SSIDs through the retry machinery. Each doExec builds a new
 * signed GetLuckPasswordRequest, and its callback reports to the HttpListener. A success is
 * reported at once, while a failure is reported only after testRetry() declines another attempt.
 * The listener therefore gets one result per run.
 */
package com.sysaren.linkme.lib.biswifi.module.luck;

import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.http.retry.RetryableRequest;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class LuckPasswordRequest extends RetryableRequest<GetLuckPasswordResponse> {
    /**
     * Replaced on every attempt, so doCancel() cancels only the most recent request.
     */
    private GetLuckPasswordRequest request;
    private String ssids;

    LuckPasswordRequest(String ssids, HttpListener<GetLuckPasswordResponse> listener) {
        super(listener);
        this.ssids = ssids;
    }

    @Override
    protected void doCancel() {
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    protected void doExec() {
        IRequestCallBack<GetLuckPasswordResponse> callBack = new IRequestCallBack<GetLuckPasswordResponse>() {
            @Override
            public void onResponse(BaseStatus status, GetLuckPasswordResponse response) {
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
        };
        request = new GetLuckPasswordRequest(callBack);
        request.deviceId = AccountManager.getInstance().getDeviceId();
        request.jsessionid = AccountManager.getInstance().getSessionId();
        request.ssidArray = ssids;
        // Fixed value, which is also an input to the signature below.
        request.size = "10";
        request.timestamp = String.valueOf(TimeUtils.currentTimeMillis());
        request.nonce = SecureUtils.randomDigits(8);
        // The fields it reads must be set first. The signed values are deviceId, timestamp, then
        // deviceId, size, timestamp and nonce; ssidArray and jsessionid are not among them.
        request.signature = SecureUtils.signSha1(request.deviceId, request.timestamp, new String [] {
                request.deviceId, request.size, request.timestamp, request.nonce
        });
        request.exec();
    }
}
