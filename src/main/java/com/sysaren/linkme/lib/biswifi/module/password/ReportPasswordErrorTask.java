/*
 * Sends a password error report for the network identified by ssid, bssid, appid and key, with the
 * fixed status "0" and the current location. doExec builds a guest form or a session form
 * according to AccountManager, keeps it in request for doCancel, and executes it. The shared
 * callback hands success to the listener, and on failure it reports only if testRetry returns
 * false.
 */
package com.sysaren.linkme.lib.biswifi.module.password;

import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.http.retry.RetryableRequest;
import com.sysaren.linkme.lib.biswifi.tool.map.MapManager;
import com.sysaren.linkme.lib.biswifi.tool.map.WLocation;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class ReportPasswordErrorTask extends RetryableRequest<ReportPasswordErrorResponse> {
    /**
     * These values come straight from the constructor and are copied unchanged into either request
     * form; none is checked for null.
     */
    private String ssid;
    private String bssid;
    private String appid;
    private String key;

    /**
     * Typed as HttpRequest because it may hold either the guest or the signed request class; it is
     * null until doExec runs.
     */
    private HttpRequest request;

    ReportPasswordErrorTask(String ssid, String bssid, String appid, String key,
                            HttpListener<ReportPasswordErrorResponse> listener) {
        super(listener);

        this.ssid = ssid;
        this.bssid = bssid;
        this.appid = appid;
        this.key = key;
    }

    @Override
    protected void doCancel() {
        if (null != request) {
            request.cancel();
        }
    }

    @Override
    protected void doExec() {
        IRequestCallBack<ReportPasswordErrorResponse> responseCallback = new IRequestCallBack<ReportPasswordErrorResponse>() {
            @Override
            public void onResponse(BaseStatus status, ReportPasswordErrorResponse response) {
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

        // The mode is read on each doExec run, so the form sent follows AccountManager at that
        // moment, not at construction.
        if (AccountManager.getInstance().isGuestMode()) {
            request = buildGuestRequest(responseCallback);

        } else {
            request = buildSignedRequest(responseCallback);
        }

        request.exec();
    }

    private HttpRequest buildSignedRequest(IRequestCallBack<ReportPasswordErrorResponse> cb) {
        ReportPasswordErrorRequest request = new ReportPasswordErrorRequest(cb);

        request.jsessionid = AccountManager.getInstance().getSessionId();
        request.ssid = ssid;
        request.bssid = bssid;
        request.appid = appid;
        request.key = key;
        // Both builders send the fixed status "0", and it is included in the signed values.
        request.status = "0";

        // Coordinates fall back to empty strings when no location is available; they are sent but
        // are not among the values signed below.
        WLocation location = MapManager.getCurrentLocation();
        if (null != location) {
            request.lng = String.valueOf(location.getLongitude());
            request.lat = String.valueOf(location.getLatitude());

        } else {
            request.lng = "";
            request.lat = "";
        }

        request.timestamp = String.valueOf(TimeUtils.currentTimeMillis());
        request.nonce = SecureUtils.randomDigits(8);

        // The order matters for signWithAppKey: key, appid, bssid, ssid, timestamp, nonce, status.
        // jsessionid is sent but not signed.
        String[] params = new String[] {
                request.key,
                request.appid,
                request.bssid,
                request.ssid,
                request.timestamp,
                request.nonce,
                request.status
        };

        request.signature = SecureUtils.signWithAppKey(params);
        return request;
    }

    private HttpRequest buildGuestRequest(IRequestCallBack<ReportPasswordErrorResponse> cb) {
        ReportPasswordErrorGuestRequest request = new ReportPasswordErrorGuestRequest(cb);

        // The guest form carries guestToken and deviceId instead of jsessionid, and both are
        // placed ahead of the other signed values.
        request.guestToken = AccountManager.getInstance().getGuestToken();
        request.deviceId = AccountManager.getInstance().getDeviceId();
        request.ssid = ssid;
        request.bssid = bssid;
        request.appid = appid;
        request.key = key;
        request.status = "0";

        WLocation location = MapManager.getCurrentLocation();
        if (null != location) {
            request.lng = String.valueOf(location.getLongitude());
            request.lat = String.valueOf(location.getLatitude());

        } else {
            request.lng = "";
            request.lat = "";
        }

        request.timestamp = String.valueOf(TimeUtils.currentTimeMillis());
        request.nonce = SecureUtils.randomDigits(8);

        // Uses the same values and order as the signed form, preceded by guestToken and deviceId,
        // passed to signSha256WithAppKey as separate arguments rather than as an array.
        request.signature = SecureUtils.signSha256WithAppKey(
                request.guestToken,
                request.deviceId,
                request.key,
                request.appid,
                request.bssid,
                request.ssid,
                request.timestamp,
                request.nonce,
                request.status
        );

        return request;
    }
}
