/*
 * Describes the portal fetch for a signed-in account: a POST to WEnv.urlOfGetPortal whose
 * annotated fields become parameters, with the reply read as GetPortalResponse. GetPortalTask
 * fills updateTime and jsessionid before calling exec.
 */
package com.sysaren.linkme.lib.biswifi.module.portal;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

class GetPortalRequest extends HttpRequest<GetPortalResponse> {
    @RequestParameter
    public String updateTime;

    @RequestParameter
    public String jsessionid;

    @RequestParameter
    public String deviceType = "Android";

    public GetPortalRequest(IRequestCallBack<GetPortalResponse> callBack) {
        super(GetPortalResponse.class, callBack);
    }

    @Override
    protected String getReqUrl() {
        return WEnv.urlOfGetPortal();
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }
}
