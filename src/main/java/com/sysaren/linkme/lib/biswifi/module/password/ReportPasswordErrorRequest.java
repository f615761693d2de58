package com.sysaren.linkme.lib.biswifi.module.password;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * 登录状态下上报密码错误
 */
class ReportPasswordErrorRequest extends HttpRequest<ReportPasswordErrorResponse> {

    @RequestParameter
    public String jsessionid;

    @RequestParameter
    public String ssid;

    @RequestParameter
    public String bssid;

    @RequestParameter
    public String appid;

    @RequestParameter
    public String key;

    @RequestParameter
    public String status;

    @RequestParameter
    public String lng;

    @RequestParameter
    public String lat;

    @RequestParameter
    public String timestamp;

    @RequestParameter
    public String nonce;

    @RequestParameter
    public String signature;

    ReportPasswordErrorRequest(IRequestCallBack<ReportPasswordErrorResponse> callBack) {
        super(ReportPasswordErrorResponse.class, callBack);
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return WEnv.urlOfReportPasswordError();
    }
}
