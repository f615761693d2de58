/*
 * Gson TypeToken that getServerSwitchInfo uses to parse replies into SDKServiceData.
 */
package com.evtatix.wifisdk.sdknet;

import com.google.gson.reflect.TypeToken;
import com.evtatix.wifisdk.entity.SDKServiceData;

class ServerSwitchInfoType extends TypeToken<SDKServiceData> {
}
