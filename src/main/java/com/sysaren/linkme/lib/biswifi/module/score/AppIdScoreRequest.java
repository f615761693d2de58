/*
 * POST request for the per-app score table; it sends only the device id, to the URL from WEnv.
 */
package com.sysaren.linkme.lib.biswifi.module.score;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

class AppIdScoreRequest extends HttpRequest<AppIdScoreResponse> {

    AppIdScoreRequest(IRequestCallBack<AppIdScoreResponse> callBack) {
        super(AppIdScoreResponse.class, callBack);
    }

    @Override
    protected String getReqUrl() {
        return WEnv.urlOfAppIdScore();
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    /**
     * Unlike SsidRepoRequest, no explicit parameter name is given here.
     */
    @RequestParameter
    public String deviceId;
}
