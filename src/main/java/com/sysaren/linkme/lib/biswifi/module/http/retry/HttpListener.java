package com.sysaren.linkme.lib.biswifi.module.http.retry;

/**
 * Receives the final result of a request, after any retries.
 */
public interface HttpListener<T> {

    void onResult(HttpResult<T> result);
}
