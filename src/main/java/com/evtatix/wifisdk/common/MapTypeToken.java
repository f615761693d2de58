/*
 * Holds the HashMap<String, Object> type that JsonUtils.fromJson registers MapDeserializer for.
 */
package com.evtatix.wifisdk.common;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

final class MapTypeToken extends TypeToken<HashMap<String, Object>> {
}
