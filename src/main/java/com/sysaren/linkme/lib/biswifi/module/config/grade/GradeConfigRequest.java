/*
 * POST request to WEnv.urlOfGradeConfig carrying a fixed module code and an empty config code,
 * plus the timestamp, nonce and signature that GradeConfigTask fills in before exec. The reply is
 * parsed into GradeConfigResponse.
 */
package com.sysaren.linkme.lib.biswifi.module.config.grade;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

class GradeConfigRequest extends HttpRequest<GradeConfigResponse> {
    @RequestParameter
    public String moduleCode = "payWiFi";
    @RequestParameter
    public String configCode = "";
    @RequestParameter
    public String timestamp;
    @RequestParameter
    public String nonce;
    @RequestParameter
    public String signature;

    public GradeConfigRequest(IRequestCallBack<GradeConfigResponse> callBack) {
        super(GradeConfigResponse.class, callBack);
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return WEnv.urlOfGradeConfig();
    }
}
