/*
 * Retryable request that loads cards for CardManager. On each execution it chooses the guest or
 * the logged-in request from the current account state and keeps that request so it can be
 * cancelled. Successful responses go straight to the listener. Failed ones first consult
 * testRetry, and the failure is delivered only when testRetry returns false.
 */
package com.sysaren.linkme.lib.biswifi.module.card;

import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.http.retry.RetryableRequest;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class CardQueryTask extends RetryableRequest<GetCardResponse> {
    private String wifiType;
    private boolean useTelecom3A;
    /**
     * Holds the most recently started request so that doCancel can cancel it.
     */
    private HttpRequest request;

    CardQueryTask(String wifiType, boolean useTelecom3A, HttpListener<GetCardResponse> listener) {
        super(listener);
        this.wifiType = wifiType;
        this.useTelecom3A = useTelecom3A;
    }

    private HttpRequest buildCardRequest(IRequestCallBack<GetCardResponse> callBack) {
        GetCardRequest request = new GetCardRequest(callBack);
        request.supportTelecom3A = this.useTelecom3A;
        request.wifiType = this.wifiType;
        // The session id is read when the request is built, so each attempt sends the current
        // value.
        request.jsessionid = AccountManager.getInstance().getSessionId();
        return request;
    }

    private HttpRequest buildGuestCardRequest(IRequestCallBack<GetCardResponse> callBack) {
        GetCardGuestRequest request = new GetCardGuestRequest(callBack);
        request.supportTelecom3A = this.useTelecom3A;
        request.wifiType = this.wifiType;
        request.guestToken = AccountManager.getInstance().getGuestToken();
        request.deviceId = AccountManager.getInstance().getDeviceId();
        request.timestamp = String.valueOf(TimeUtils.currentTimeMillis());
        request.nonce = SecureUtils.randomDigits(8);

        // The signature is computed last, over the guest token, device id, wifi type, timestamp
        // and nonce, so all five must already be set.
        request.signature = SecureUtils.signSha256WithAppKey(request.guestToken, request.deviceId, request.wifiType, request.timestamp, request.nonce);
        return request;
    }

    /**
     * Does nothing if no attempt has started yet.
     */
    @Override
    protected void doCancel() {
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    protected void doExec() {
        IRequestCallBack<GetCardResponse> callback = new IRequestCallBack<GetCardResponse>() {
            @Override
            public void onResponse(BaseStatus status, GetCardResponse response) {
                if (status.isSuccessful()) {
                    if (listener != null) {
                        listener.onResult(new HttpResult<>(status.code(), status.getThrowable(), response));
                    }
                } else if (!testRetry()) {
                    if (listener != null) {
                        listener.onResult(new HttpResult<>(status.code(), status.getThrowable(), response));
                    }
                }
            }
        };

        // Decided on every execution, so a login between attempts switches the next attempt to the
        // session request.
        if (AccountManager.getInstance().isGuestMode()) {
            request = buildGuestCardRequest(callback);
        } else {
            request = buildCardRequest(callback);
        }

        request.exec();
    }
}
