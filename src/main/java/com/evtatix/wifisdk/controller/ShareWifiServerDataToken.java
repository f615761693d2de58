/*
 * Gson type token that lets the nearby-hotspot JSON parse into ShareWifiServerData.
 */
package com.evtatix.wifisdk.controller;

import com.google.gson.reflect.TypeToken;
import com.evtatix.wifisdk.entity.ShareWifiServerData;

class ShareWifiServerDataToken extends
		TypeToken<ShareWifiServerData> {
}
