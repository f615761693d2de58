package com.evtatix.wifisdk.event;

import com.google.gson.reflect.TypeToken;
import com.evtatix.wifisdk.entity.PublicInfo;

/**
 * Subclassing captures PublicInfo as a runtime Type for Gson deserialization.
 */
class PublicInfoTypeToken extends TypeToken<PublicInfo> {
}
