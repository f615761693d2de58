/*
 * Describes the check-AP HTTP call: the annotated fields are request parameters, filled in by
 * CheckApTask before exec. The request is a POST to the URL from WEnv, and its JSON reply maps to
 * CheckApResponse.
 */
package com.sysaren.linkme.lib.biswifi.module.checkap;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

class CheckApRequest extends HttpRequest<CheckApResponse> {

    @RequestParameter
    public String deviceInfo;

    @RequestParameter
    public String signature;

    @RequestParameter
    public String timestamp;

    @RequestParameter
    public String nonce;

    @RequestParameter
    public String groupId;

    @RequestParameter
    public String lng;

    @RequestParameter
    public String lat;

    @RequestParameter
    public String base64Bssid;

    @RequestParameter
    public String ssids;

    /**
     * Both timeouts default to -1, so the parent defaults apply until the task overrides them.
     */
    public int connectTimeout = -1;
    public int socketTimeout = -1;

    CheckApRequest(IRequestCallBack<CheckApResponse> callBack) {
        super(CheckApResponse.class, callBack);
    }

    @Override
    protected int getConnectTimeout() {
        // Any value of 0 or below falls back to the parent's connect timeout.
        return connectTimeout <= 0 ? super.getConnectTimeout() : connectTimeout;
    }

    protected String getReqMethod() {
        return "POST";
    }

    protected String getReqUrl() {
        return WEnv.urlOfCheckAp();
    }

    @Override
    protected int getSocketTimeout() {
        return socketTimeout <= 0 ? super.getSocketTimeout() : socketTimeout;
    }

    /**
     * Serialized to JSON into the deviceInfo parameter.
     */
    static class DeviceInfo {
        public String deviceID;
        public String deviceType;
        public String vmVersion;
        public String phoneBrand;
        public String phoneModel;
    }

}
