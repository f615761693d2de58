package com.sysaren.linkme.lib.biswifi.module.password;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * 分享密码
 */
class PutSharePasswordRequest extends HttpRequest<PutSharePasswordResponse> {

    @RequestParameter
    public String jsessionid;

    @RequestParameter
    public String ssid;

    @RequestParameter
    public String bssid;

    @RequestParameter
    public String lng;

    @RequestParameter
    public String lat;

    @RequestParameter
    public String pwd;

    @RequestParameter
    public String timestamp;

    @RequestParameter
    public String nonce;

    @RequestParameter
    public String signature;

    PutSharePasswordRequest(IRequestCallBack<PutSharePasswordResponse> callBack) {
        super(PutSharePasswordResponse.class, callBack);
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return WEnv.urlOfPutSharePassword();
    }
}
