/*
 * Reports a single AP check: success hands back the checked item, failure an error code and
 * message.
 */
package com.sysaren.linkme.lib.biswifi.module.checkap;

import com.sysaren.linkme.lib.biswifi.entity.WItem;

/**
 * 验证Ap的回调
 */
public interface CheckApListener {

    void onSuccess(WItem checkedItem);

    void onFail(int errorCode, String msg);

}
