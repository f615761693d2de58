/*
 * Gson TypeToken that shareWiFi uses to parse replies into ShareWifiResult.
 */
package com.evtatix.wifisdk.sdknet;

import com.google.gson.reflect.TypeToken;
import com.evtatix.wifisdk.entity.ShareWifiResult;

class ShareWifiType extends TypeToken<ShareWifiResult> {
}
