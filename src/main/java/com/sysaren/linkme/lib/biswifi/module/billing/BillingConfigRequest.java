/*
 * POST request for the billing config, sent to url. deviceId is marked as a request parameter,
 * while channel, device type, product and version are sent as headers by BillingHeaderRequest.
 */
package com.sysaren.linkme.lib.biswifi.module.billing;

import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * account config request
 */
class BillingConfigRequest extends BillingHeaderRequest<BillingConfigResponse> {

    @RequestParameter
    public String deviceId;

    public String url;

    public BillingConfigRequest(IRequestCallBack<BillingConfigResponse> callback) {
        super(BillingConfigResponse.class, callback);
    }

    protected String getReqMethod() {
        return "POST";
    }

    protected String getReqUrl() {
        return url;
    }

}
