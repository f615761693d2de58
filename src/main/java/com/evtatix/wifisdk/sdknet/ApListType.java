/*
 * Gson TypeToken that getApList uses to parse replies into ApListServerData.
 */
package com.evtatix.wifisdk.sdknet;

import com.google.gson.reflect.TypeToken;
import com.evtatix.wifisdk.entity.ApListServerData;

class ApListType extends TypeToken<ApListServerData> {
}
