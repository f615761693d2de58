/*
 * Uploads a password for a WItem's network. doExec encodes the ssid, encrypts the password,
 * attaches the current location and the session id, signs the result and sends it; there is no
 * guest-mode form. The callback passes success to the listener, and on failure it reports only
 * when testRetry returns false.
 */
package com.sysaren.linkme.lib.biswifi.module.password;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.http.retry.RetryableRequest;
import com.sysaren.linkme.lib.biswifi.tool.map.MapManager;
import com.sysaren.linkme.lib.biswifi.tool.map.WLocation;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class PutSharePasswordTask extends RetryableRequest<PutSharePasswordResponse> {
    private WItem item;
    /**
     * Plain-text password as given; only its encrypted form is placed on the request, and that
     * form is produced anew on each doExec.
     */
    private String password;

    private PutSharePasswordRequest request;

    PutSharePasswordTask(WItem item, String password, HttpListener<PutSharePasswordResponse> listener) {
        super(listener);

        this.item = item;
        this.password = password;
    }

    @Override
    protected void doCancel() {
        if (null != request) {
            request.cancel();
        }
    }

    @Override
    protected void doExec() {
        request = new PutSharePasswordRequest(new IRequestCallBack<PutSharePasswordResponse>() {
            @Override
            public void onResponse(BaseStatus status, PutSharePasswordResponse response) {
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
        });

        request.jsessionid = AccountManager.getInstance().getSessionId();
        // The encoded ssid, not item.ssid itself, is what is sent and signed.
        request.ssid = SecureUtils.encodeSingleLine(item.ssid);
        request.bssid = item.bssid;

        WLocation location = MapManager.getCurrentLocation();
        if (null != location) {
            request.lng = String.valueOf(location.getLongitude());
            request.lat = String.valueOf(location.getLatitude());

        } else {
            // Without a location, both coordinates become empty strings, so the signed values are
            // never null; a longitude of 121.5 would instead be sent as "121.5".
            request.lng = "";
            request.lat = "";
        }

        request.pwd = SecureUtils.encryptDes3App(password);
        request.timestamp = String.valueOf(TimeUtils.currentTimeMillis());
        request.nonce = SecureUtils.randomDigits(8);


        // Signs the values as transmitted, including the encoded ssid and the encrypted pwd, in
        // this fixed order; jsessionid is not part of it, and any field changed after this line
        // would no longer match the signature.
        request.signature = SecureUtils.signSha256WithLinkmeKey(
                request.ssid,
                request.bssid,
                request.lng,
                request.lat,
                request.pwd,
                request.timestamp,
                request.nonce);

        request.exec();
    }
}
