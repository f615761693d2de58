/*
 * Reports a WItem's bssid with its shKey and current location, signed with signWithAppKey, and
 * sends it without any session, guest token or device id. The callback passes success to the
 * listener, and on failure it reports only when testRetry returns false. doCancel stops the
 * request kept from the latest doExec.
 */
package com.sysaren.linkme.lib.biswifi.module.password;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.http.retry.RetryableRequest;
import com.sysaren.linkme.lib.biswifi.tool.map.MapManager;
import com.sysaren.linkme.lib.biswifi.tool.map.WLocation;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class ReportShareBssidTask extends RetryableRequest<ReportShareBssidResponse> {
    private WItem item;

    /**
     * Null until doExec first runs; each run replaces it.
     */
    private ReportShareBssidRequest request;

    ReportShareBssidTask(WItem item, HttpListener<ReportShareBssidResponse> listener) {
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
        request = new ReportShareBssidRequest(new IRequestCallBack<ReportShareBssidResponse>() {
            @Override
            public void onResponse(BaseStatus status, ReportShareBssidResponse response) {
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

        // Only shKey and bssid are read from item, so other WItem fields have no effect on this
        // request.
        request.key = item.shKey;
        request.bssid = item.bssid;

        WLocation location = MapManager.getCurrentLocation();
        if (null != location) {
            request.lng = String.valueOf(location.getLongitude());
            request.lat = String.valueOf(location.getLatitude());

        } else {
            // Empty strings are sent when no location is available; the coordinates are not among
            // the signed values.
            request.lng = "";
            request.lat = "";
        }

        request.timestamp = String.valueOf(TimeUtils.currentTimeMillis());
        request.nonce = SecureUtils.randomDigits(8);

        // The signed values are key, bssid, timestamp and nonce in that order; set them all before
        // this call and change none after it.
        request.signature = SecureUtils.signWithAppKey(new String[] {
                request.key,
                request.bssid,
                request.timestamp,
                request.nonce
        });

        request.exec();

    }
}
