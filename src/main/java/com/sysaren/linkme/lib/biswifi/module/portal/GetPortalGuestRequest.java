/*
 * Describes the guest-mode portal fetch: a POST to WEnv.urlOfGetPortalGuest, answered with
 * GetPortalResponse, whose annotated fields go out as request parameters.
 * GetPortalTask.buildGuestRequest fills every field except deviceType and signs the token, device
 * id, device type, timestamp and nonce.
 */
package com.sysaren.linkme.lib.biswifi.module.portal;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

class GetPortalGuestRequest extends HttpRequest<GetPortalResponse> {
    @RequestParameter
    public String updateTime;

    /**
     * Sent under the parameter name visitorToken rather than the field name.
     */
    @RequestParameter(name = "visitorToken")
    public String guestToken;

    @RequestParameter(name = "deviceID")
    public String deviceId;

    @RequestParameter
    public String deviceType = "Android";

    @RequestParameter
    public String timestamp;

    @RequestParameter
    public String nonce;

    @RequestParameter
    public String signature;


    GetPortalGuestRequest(IRequestCallBack<GetPortalResponse> callBack) {
        super(GetPortalResponse.class, callBack);
    }

    @Override
    protected String getReqUrl() {
        return WEnv.urlOfGetPortalGuest();
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }
}
