package com.evtatix.wifisdk.sdk;

import com.evtatix.wifisdk.entity.ShareWifiResult;

/**
 * 共享wifi后的回调
 */
public interface IWifiinShareCallback {
    /**
     * 共享wifi后，回传共享结果。
     * 
     * @param sw 共享结果
     */
    public void shareBack(ShareWifiResult sw);
}
