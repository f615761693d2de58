/*
 * Callback through which a connect attempt reports success or failure.
 */
package com.sysaren.linkme.lib.biswifi.third.redirect;

public interface ConnectCallback {
    void onSuccess();
    void onFailure(int code, String msg);
}
