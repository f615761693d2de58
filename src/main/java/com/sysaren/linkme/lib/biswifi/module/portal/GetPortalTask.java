/*
 * Runs one portal fetch under RetryableRequest. doExec builds a guest or an account request
 * according to AccountManager's mode, keeps it in request so doCancel can cancel it, and executes
 * it. The shared callback forwards a success to the listener at once, while a failure reaches the
 * listener only after testRetry declines another attempt. In both cases the listener gets an
 * HttpResult holding the status code, throwable and parsed response.
 */
package com.sysaren.linkme.lib.biswifi.module.portal;

import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.http.retry.RetryableRequest;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class GetPortalTask extends RetryableRequest<GetPortalResponse> {
    private HttpRequest request;
    /**
     * The cached update time, sent as a string by both request kinds.
     */
    private long updateTime;

    GetPortalTask(long updateTime, HttpListener<GetPortalResponse> listener) {
        super(listener);
        this.updateTime = updateTime;
    }

    private HttpRequest buildRequest(IRequestCallBack<GetPortalResponse> callBack) {
        GetPortalRequest req = new GetPortalRequest(callBack);
        req.updateTime = String.valueOf(updateTime);
        req.jsessionid = AccountManager.getInstance().getSessionId();

        return req;
    }

    private HttpRequest buildGuestRequest(IRequestCallBack<GetPortalResponse> callBack) {
        GetPortalGuestRequest req = new GetPortalGuestRequest(callBack);
        req.updateTime = String.valueOf(updateTime);
        req.guestToken = AccountManager.getInstance().getGuestToken();
        req.deviceId = AccountManager.getInstance().getDeviceId();
        // The timestamp and the eight-digit random nonce are made each time doExec builds a
        // request, so every attempt is signed anew. The signature takes the token, device id,
        // device type, timestamp and nonce in that order, so it relies on deviceType keeping its
        // default of Android.
        req.timestamp = String.valueOf(TimeUtils.currentTimeMillis());
        req.nonce = SecureUtils.randomDigits(8);
        req.signature = SecureUtils.signSha256WithAppKey(req.guestToken, req.deviceId, req.deviceType, req.timestamp, req.nonce);
        return req;
    }

    @Override
    protected void doCancel() {
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    protected void doExec() {
        IRequestCallBack<GetPortalResponse> callBack = new IRequestCallBack<GetPortalResponse>() {
            @Override
            public void onResponse(BaseStatus status, GetPortalResponse t) {
                if (status.isSuccessful()) {
                    if (listener != null) {
                        listener.onResult(new HttpResult<>(status.code(), status.getThrowable(), t));
                    }
                } else {
                    // report the failure only once no retry is left
                    if (!testRetry()) {
                        if (listener != null) {
                            listener.onResult(new HttpResult<>(status.code(), status.getThrowable(), t));
                        }
                    }
                }
            }
        };

        // The mode is read on each doExec, so a retry follows whatever mode is current at that
        // time.
        if (AccountManager.getInstance().isGuestMode()) {
            request = buildGuestRequest(callBack);
        } else {
            request = buildRequest(callBack);
        }

        request.exec();
    }
}
