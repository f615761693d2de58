package com.sysaren.linkme.lib.biswifi.conn;

/**
 * Adds check start, success and failure reports to the composite callbacks.
 */
public interface ISmartConnCallback extends ICompositeConnCallback {
    void onCheckStart(String message);
    void onCheckSuccess(String message);
    void onCheckFail(String message, int code, String group);
}
