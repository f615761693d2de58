/*
 * Reports a batch AP check as success, or as failure with a code and message.
 */
package com.sysaren.linkme.lib.biswifi.module.checkap;

public interface CheckApCallback {

    void onSuccess();

    void onFail(int code, String msg);

}
