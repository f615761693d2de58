/*
 * Empty member-bind callback, so callers override only onSuccess or onFail as they need.
 */
package com.sysaren.linkme.lib.biswifi.third.wifiin;

import com.evtatix.wifisdk.sdk.IWifiinMemberBindCallback;

/**
 * 初韵WIFI绑定账号回调Adapter类
 */
public class MemberBindCallbackAdapter implements IWifiinMemberBindCallback {
    @Override
    public void onFail(int code, String msg) {

    }

    @Override
    public void onSuccess() {

    }
}
