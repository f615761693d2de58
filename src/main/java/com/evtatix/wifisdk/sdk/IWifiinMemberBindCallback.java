package com.evtatix.wifisdk.sdk;

/**
 * WifiinSDK.memberBind calls onFail with 2049 when the SDK failed to load.
 */
public interface IWifiinMemberBindCallback {
    /** 成员绑定成功 */
    public abstract void onSuccess();

    /** 成员绑定失败 */
    public abstract void onFail(int errnum, String msg);
}
