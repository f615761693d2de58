/*
 * GET request to WEnv.urlOfGlobalConfig whose three annotated fields are sent as GET parameters:
 * deviceID, which GlobalConfigTask fills before exec, and two fixed "1" flags. The reply is parsed
 * into GlobalConfigResponse and handed to the callback.
 */
package com.sysaren.linkme.lib.biswifi.module.config.global;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

class GlobalConfigRequest extends HttpRequest<GlobalConfigResponse> {
    @RequestParameter(method = RequestParameter.METHOD.GET)
    public String deviceID;
    @RequestParameter(method = RequestParameter.METHOD.GET)
    public String supportTerminalType = "1";
    @RequestParameter(method = RequestParameter.METHOD.GET)
    public String isRtnCmccWeb = "1";

    public GlobalConfigRequest(IRequestCallBack<GlobalConfigResponse> callBack) {
        super(GlobalConfigResponse.class, callBack);
    }

    @Override
    protected String getReqUrl() {
        return WEnv.urlOfGlobalConfig();
    }

    @Override
    protected String getReqMethod() {
        return "GET";
    }
}
