/*
 * POST request that uploads billing data to billingUrl. The JSON body, session id, nonce,
 * timestamp and signature are marked as request parameters, and BillingHeaderRequest adds the
 * common headers.
 */
package com.sysaren.linkme.lib.biswifi.module.billing;

import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

class BillingRequest extends BillingHeaderRequest<BillingResponse> {

    public String billingUrl;

    @RequestParameter
    public String json;

    @RequestParameter
    public String jsessionid;

    @RequestParameter
    public String nonce;
    @RequestParameter
    public String timestamp;
    @RequestParameter
    public String signature;

    public BillingRequest(IRequestCallBack<BillingResponse> callback) {
        super(BillingResponse.class, callback);
    }

    protected String getReqMethod() {
        return "POST";
    }

    protected String getReqUrl() {
        return billingUrl;
    }
}
