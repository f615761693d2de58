package com.sysaren.linkme.lib.biswifi.module.model.decision.tree;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * POST to WEnv.urlOfTreeDot: asks for a model newer than lastUpdatedTime.
 */
class TreeDotRequest extends HttpRequest<TreeDotResponse> {
    @RequestParameter
    public String deviceId;
    @RequestParameter
    public String lastUpdatedTime;
    @RequestParameter
    public String nonce;
    @RequestParameter
    public String signature;

    TreeDotRequest(IRequestCallBack<TreeDotResponse> callBack) {
        super(TreeDotResponse.class, callBack);
    }

    @Override
    protected String getReqUrl() {
        return WEnv.urlOfTreeDot();
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }
}
