package com.sysaren.linkme.lib.biswifi.module.password;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * 上报分享热点的bssid
 */
class ReportShareBssidRequest extends HttpRequest<ReportShareBssidResponse> {

    @RequestParameter
    public String key;

    @RequestParameter
    public String bssid;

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

    ReportShareBssidRequest(IRequestCallBack<ReportShareBssidResponse> callBack) {
        super(ReportShareBssidResponse.class, callBack);
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return WEnv.urlOfReportShareBssid();
    }
}
