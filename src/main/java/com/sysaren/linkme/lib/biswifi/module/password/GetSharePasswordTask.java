/*
 * Builds and sends one request for the shared password of a WItem, choosing a guest form or a
 * session-based form from AccountManager, and reports the outcome to the listener given at
 * construction. doExec wires a callback, builds the request and executes it. The callback hands
 * success straight to the listener, and on failure it calls testRetry first. The built request is
 * kept in a field so doCancel can stop it.
 */
package com.sysaren.linkme.lib.biswifi.module.password;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.http.retry.RetryableRequest;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class GetSharePasswordTask extends RetryableRequest<GetSharePasswordResponse> {
    /**
     * Source of appId and shKey for both request forms; it is read at build time, so each doExec
     * uses its current values.
     */
    private WItem item;

    /**
     * Last request built by doExec; it is null until the first run and overwritten by each later
     * run, so doCancel only reaches the newest one.
     */
    private HttpRequest request;

    GetSharePasswordTask(WItem item, HttpListener<GetSharePasswordResponse> listener) {
        super(listener);

        this.item = item;
    }

    @Override
    protected void doCancel() {
        if (null != request) {
            request.cancel();
        }
    }

    @Override
    protected void doExec() {
        IRequestCallBack<GetSharePasswordResponse> responseCallback = new IRequestCallBack<GetSharePasswordResponse>() {
            @Override
            public void onResponse(BaseStatus status, GetSharePasswordResponse response) {
                if (status.isSuccessful()) {
                    if (null != listener) {
                        listener.onResult(new HttpResult<>(status.code(), status.getThrowable(), response));
                    }

                } else {
                    // 重试任务
                    boolean ret = testRetry();

                    if (!ret) {
                        if (null != listener) {
                            listener.onResult(new HttpResult<>(status.code(), status.getThrowable(), response));
                        }
                    }
                }

            }
        };

        // Guest mode is checked each time doExec runs, not fixed at construction.
        if (AccountManager.getInstance().isGuestMode()) {
            request = buildGuestRequest(responseCallback);

        } else {
            request = buildSignedRequest(responseCallback);
        }

        request.exec();
    }

    private HttpRequest buildSignedRequest(IRequestCallBack<GetSharePasswordResponse> cb) {
        GetSharePasswordRequest request = new GetSharePasswordRequest(cb);

        request.deviceId = AccountManager.getInstance().getDeviceId();
        request.jsessionid = AccountManager.getInstance().getSessionId();
        request.appid = item.appId;
        request.key = item.shKey;
        request.timestamp = String.valueOf(TimeUtils.currentTimeMillis());
        request.nonce = SecureUtils.randomDigits(8);

        String[] params = new String[]{
                request.deviceId,
                request.appid,
                request.key,
                request.timestamp,
                request.nonce
        };

        // The signature covers deviceId, appid, key, timestamp and nonce in that order, with
        // deviceId and timestamp also passed separately, so all five must be set before this line
        // and left unchanged after it; jsessionid is sent but is not among the signed values.
        request.signature = SecureUtils.signSha1(request.deviceId, request.timestamp, params);

        return request;
    }

    private HttpRequest buildGuestRequest(IRequestCallBack<GetSharePasswordResponse> cb) {
        GetSharePasswordGuestRequest request = new GetSharePasswordGuestRequest(cb);

        request.guestToken = AccountManager.getInstance().getGuestToken();
        request.deviceId = AccountManager.getInstance().getDeviceId();
        request.appid = item.appId;
        request.key = item.shKey;
        request.timestamp = String.valueOf(TimeUtils.currentTimeMillis());
        request.nonce = SecureUtils.randomDigits(8);

        String[] params = new String[]{
                request.guestToken,
                request.deviceId,
                request.appid,
                request.key,
                request.timestamp,
                request.nonce
        };

        // Unlike the signed form, the guest form puts guestToken first in the signed values and
        // uses signSha256 instead of signSha1.
        request.signature = SecureUtils.signSha256(request.deviceId, request.timestamp, params);

        return request;
    }
}
