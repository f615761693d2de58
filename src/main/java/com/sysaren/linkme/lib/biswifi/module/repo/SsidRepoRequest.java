/*
 * POST request for the repository download; its public fields below are posted as parameters to
 * the URL WEnv supplies, and SsidRepoExTask fills and signs them before exec.
 */
package com.sysaren.linkme.lib.biswifi.module.repo;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

class SsidRepoRequest extends HttpRequest<SsidRepoResponse> {

    public SsidRepoRequest(IRequestCallBack<SsidRepoResponse> callBack) {
        super(SsidRepoResponse.class, callBack);
    }

    @Override
    protected String getReqUrl() {
        return WEnv.urlOfSsidRepository();
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    /**
     * Sent under the explicit name deviceID; the other fields give no name in their annotation.
     */
    @RequestParameter(name = "deviceID")
    public String deviceId;
    @RequestParameter
    public String count;
    @RequestParameter
    public String timestamp;
    @RequestParameter
    public String nonce;
    @RequestParameter
    public String signature;
}
