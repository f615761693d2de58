/*
 * Thin wrappers that use a new Gson instance for each call.
 */
package com.sysaren.linkme.lib.biswifi.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class JsonUtils {
    /**
     * Returns null for malformed JSON instead of throwing.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        T obj = null;
        try {
            obj = new Gson().fromJson(json, classOfT);
        } catch (JsonSyntaxException ignored) {
        }
        return obj;
    }

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }
}
