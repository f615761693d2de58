/*
 * Holds the status code, Location header and body text of one response built by PortalHttpClient;
 * location is null when the response had no Location header.
 */
package com.evtatix.wifisdk.connect.chinanet;

/**
 * 对于响应参数的封装
 */
class HttpResponseResult {
    final PortalHttpClient client;

    private String body = null;
    private int code = -1;
    private String location = null;

    public HttpResponseResult(PortalHttpClient client, int code, String location, String body) {
        this.client = client;
        this.code = code;
        this.location = location;
        this.body = body;

    }

    public String getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }

    public String getLocation() {
        return location;
    }
}
