/*
 * Logged-in card request. It posts the session id and wifi type, and picks the 3A or plain
 * endpoint from supportTelecom3A.
 */
package com.sysaren.linkme.lib.biswifi.module.card;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * 登录状态下获取卡信息
 */
class GetCardRequest extends HttpRequest<GetCardResponse> {

    /**
     * Not annotated as a parameter, so it is never sent; it only chooses the URL.
     */
    public boolean supportTelecom3A = true;

    @RequestParameter
    public String isSupportChinaNet = "1";

    @RequestParameter
    public String wifiType;

    @RequestParameter
    public String jsessionid;

    GetCardRequest(IRequestCallBack<GetCardResponse> callBack) {
        super(GetCardResponse.class, callBack);
    }


    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return supportTelecom3A ? WEnv.urlOfGetCard3A() : WEnv.urlOfGetCard();
    }


}
