package com.evtatix.wifisdk.event;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Captures HashMap<String, Object> as a runtime Type, so Gson keeps its generic arguments.
 */
class HashMapTypeToken extends TypeToken<HashMap<String, Object>> {
}
