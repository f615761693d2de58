/*
 * Base class for billing requests. On top of the parent's default headers, it adds channel,
 * deviceType, product and version, which callers set before the request runs.
 */
package com.sysaren.linkme.lib.biswifi.module.billing;

import com.sysaren.linkme.lib.net.BaseOkHttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;

import java.util.HashMap;
import java.util.Map;

abstract class BillingHeaderRequest<T> extends BaseOkHttpRequest<T> {

    public String channel;

    public String deviceType;

    public String product;

    public String version;

    BillingHeaderRequest(Class<T> clzz, IRequestCallBack<T> callback) {
        super(clzz, callback);
    }

    @Override
    protected void setDefaultReqHeader() {
        // Parent defaults go first; null field values are put into the map as they are.
        super.setDefaultReqHeader();
        Map<String, String> heads = new HashMap<>();
        heads.put("channel", channel);
        heads.put("deviceType", deviceType);
        heads.put("product", product);
        heads.put("version", version);
        addHeads(heads);
    }
}
