/*
 * Gson deserializer that JsonUtils.fromJson registers for HashMap<String, Object>. It copies each
 * member of a JSON object into a HashMap as the raw JsonElement, so nested objects, arrays and
 * numbers are not turned into Java types.
 */
package com.evtatix.wifisdk.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * JSON-to-Map object transformed
 */
final class MapDeserializer implements JsonDeserializer<HashMap<String, Object>> {

    public HashMap<String, Object> toMap(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        HashMap hashMap = new HashMap();
        // getAsJsonObject throws IllegalStateException when the input is an array or primitive
        // instead of an object.
        JsonObject jsonObject = json.getAsJsonObject();
        Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            hashMap.put(entry.getKey(), entry.getValue());
        }
        return hashMap;
    }

    @Override
    public HashMap<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context){
        return toMap(json, typeOfT, context);
    }
}
