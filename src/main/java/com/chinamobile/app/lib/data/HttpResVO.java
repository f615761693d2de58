package com.chinamobile.app.lib.data;

/**
 * HttpResVO (请求结果)
 * <p>Description: HttpUtil.fetch 的结果：响应码和最终地址</p>
 */
public class HttpResVO {

    int code;

    String result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
