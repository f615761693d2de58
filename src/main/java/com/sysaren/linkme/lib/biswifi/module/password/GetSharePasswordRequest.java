package com.sysaren.linkme.lib.biswifi.module.password;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * 登录状态下获取分享密码
 */
class GetSharePasswordRequest extends HttpRequest<GetSharePasswordResponse> {

    @RequestParameter
    public String deviceId;

    @RequestParameter
    public String jsessionid;

    @RequestParameter
    public String appid;

    @RequestParameter
    public String key;

    @RequestParameter
    public String timestamp;

    @RequestParameter
    public String nonce;

    @RequestParameter
    public String signature;

    GetSharePasswordRequest(IRequestCallBack<GetSharePasswordResponse> callBack) {
        super(GetSharePasswordResponse.class, callBack);
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return WEnv.urlOfGetSharePassword();
    }
}
