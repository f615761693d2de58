package com.sysaren.linkme.lib.biswifi.module.http.retry;

/**
 * HTTP code (-1 when no response arrived) and the parsed response. The throwable is accepted for
 * the callers' sake but not kept, since nobody reads it.
 */
public class HttpResult<T> {
    private final int code;
    private final T response;

    public HttpResult(int code, Throwable throwable, T response) {
        this.code = code;
        this.response = response;
    }

    public int getCode() {
        return code;
    }

    public T getResponse() {
        return response;
    }
}
