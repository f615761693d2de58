package com.sysaren.linkme.lib.biswifi.module.luck;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * 获取ssid的luck密码; ssidArray is a JSON array of the ssids, size the most passwords per ssid.
 */
class GetLuckPasswordRequest extends HttpRequest<GetLuckPasswordResponse> {

    @RequestParameter
    public String deviceId;

    @RequestParameter
    public String jsessionid;

    @RequestParameter
    public String ssidArray;

    @RequestParameter
    public String size;

    @RequestParameter
    public String timestamp;

    @RequestParameter
    public String nonce;

    @RequestParameter
    public String signature;

    GetLuckPasswordRequest(IRequestCallBack<GetLuckPasswordResponse> callBack) {
        super(GetLuckPasswordResponse.class, callBack);
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return WEnv.urlOfGetLuckPassword();
    }
}
