/*
 * Runs one check-AP HTTP request with retry support from RetryableRequest. doExec builds a fresh
 * CheckApRequest from the item list, device id, location and group id, signs it and sends it. The
 * reply goes to the inherited listener, unless a failed reply triggers a retry. doCancel stops
 * whichever request the last doExec started.
 */
package com.sysaren.linkme.lib.biswifi.module.checkap;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.http.retry.RetryableRequest;
import com.sysaren.linkme.lib.biswifi.tool.map.MapManager;
import com.sysaren.linkme.lib.biswifi.tool.map.WLocation;
import com.sysaren.linkme.lib.biswifi.util.JsonUtils;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

import java.util.List;

class CheckApTask extends RetryableRequest<CheckApResponse> {

    private List<WItem> items;

    private String groupId;

    private int timeout;

    /**
     * Replaced on every doExec, so a retry gets new timestamp, nonce and signature values.
     */
    private CheckApRequest request;

    CheckApTask(List<WItem> items, String groupId, int timeout,
                HttpListener<CheckApResponse> listener) {
        super(listener);

        this.items = items;
        this.groupId = groupId;
        this.timeout = timeout;
    }

    @Override
    protected void doCancel() {
        // Null before the first doExec, in which case cancel does nothing.
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    protected void doExec() {
        // A successful status is passed on as it is. On failure, if testRetry starts another
        // attempt, this result is dropped and the next one reports.
        request = new CheckApRequest(new IRequestCallBack<CheckApResponse>() {
            @Override
            public void onResponse(BaseStatus status, CheckApResponse object) {

                if (status.isSuccessful()) {
                    if (listener != null) {
                        listener.onResult(
                                new HttpResult<CheckApResponse>(status.code(),
                                        status.getThrowable(), object));
                    }
                } else { // 失败

                    // 判断是否需要重试
                    if (testRetry()) {
                        // 已经重试，本次结果将被忽略
                        return;
                    }

                    // Reached only when no retry is made, so the listener gets exactly one final
                    // result.
                    if (listener != null) {
                        listener.onResult(
                                new HttpResult<CheckApResponse>(status.code(),
                                        status.getThrowable(), object));
                    }
                }

            }
        });

        // Derives the ssids parameter and the raw BSSID data from the items; the BSSIDs are then
        // encoded into a single line.
        CheckApParams apHelper = new CheckApParams();
        apHelper.setItems(this.items);

        String deviceId = AccountManager.getInstance().getDeviceId();

        request.ssids = apHelper.getSsids();
        request.base64Bssid = SecureUtils.encodeSingleLine(apHelper.getBssids());
        request.timestamp = String.valueOf(TimeUtils.currentTimeMillis());
        request.nonce = SecureUtils.randomDigits(8);
        // The signature covers the device id, encoded BSSIDs, timestamp and nonce, so these four
        // fields must be set before this line.
        request.signature = SecureUtils.signSha1(deviceId, request.timestamp, new String[]{
                deviceId, request.base64Bssid, request.timestamp, request.nonce});

        //公共信息获取
        WLocation location = MapManager.getCurrentLocation();
        // Without a known location, empty strings are sent instead of coordinates.
        if (location != null) {
            request.lng = String.valueOf(location.getLongitude());
            request.lat = String.valueOf(location.getLatitude());
        } else {
            request.lng = "";
            request.lat = "";
        }

        // Null for single-item checks.
        request.groupId = groupId;

        CheckApRequest.DeviceInfo di = new CheckApRequest.DeviceInfo();
        di.deviceID = deviceId;
        di.deviceType = "Android";
        di.vmVersion = "Android" + android.os.Build.VERSION.RELEASE;
        di.phoneBrand = android.os.Build.BRAND;
        di.phoneModel = android.os.Build.MODEL;
        request.deviceInfo = JsonUtils.toJson(di);

        // One value sets both timeouts; -1 makes the request use its defaults.
        request.connectTimeout = timeout;
        request.socketTimeout = timeout;

        // 执行请求
        request.exec();
    }

}
