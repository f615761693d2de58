package com.evtatix.wifisdk.sdk;

import com.evtatix.wifisdk.entity.Ap;

import java.util.List;

/**
 * Receives the outcome of getNearHotFromServer: either a hotspot list or an error code with
 * message.
 */
public interface GetNearHotCallBack {
    /**
     * 成功
     */
    public abstract void getNearHotSuccess(List<Ap> aps);

    /**
     * 错误。
     */
    public abstract void getNearHotError(int errno, String msg);
}
