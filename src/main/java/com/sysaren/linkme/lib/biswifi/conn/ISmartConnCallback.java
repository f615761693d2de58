/*
 * Adds start, success and failure hooks for a check keyed by a serial string to the composite
 * callbacks.
 */
package com.sysaren.linkme.lib.biswifi.conn;

public interface ISmartConnCallback extends ICompositeConnCallback {
    void onCheckStart(String serial);
    void onCheckSuccess(String serial);
    void onCheckFail(String serial, int code, String message);
}
