package com.evtatix.wifisdk.common;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonUtils {
    /**
     * JSON-to-object
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Type type) {

        // A new Gson is built per call. Any HashMap<String, Object> in the result, top level or
        // nested, comes from MapDeserializer, so its values stay JsonElement.
        Gson gson = new GsonBuilder().registerTypeAdapter(new MapTypeToken().getType(), new MapDeserializer()).create();
        return gson.fromJson(json, type);
    }

    /**
     * object turns JSON
     */
    public static String toJson(Object object) {

        Gson gson = new Gson();

        return gson.toJson(object);
    }

    /**
     * object-to-JSON, excluding <u>excludes</u> field
     *
     * @param object   The object to turn JSON
     * @param excludes Names of the fields to leave out, or null for none
     */
    public static String toJsonExcluding(Object object, String[] excludes) {

        // Null input gives null, not the text "null".
        if (object == null) return null;

        FieldExclusionStrategy fieldStrategy = new FieldExclusionStrategy(excludes);
        Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy[]{fieldStrategy}).create();
        return gson.toJson(object);
    }

    /**
     * Map-to-JSON
     */
    public static String mapToJson(Map map) {

        JSONObject jsonObject = new JSONObject(map);
        return jsonObject.toString();
    }

    /**
     * JSON-to-Map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> jsonToMap(String json) {

        // Parsed as a JsonObject, so the MapDeserializer registered in fromJson is not used here.
        // Each value is turned into its String form.
        JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
        if (jsonObject == null) return null;
        Map<String, String> map = new HashMap<String, String>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            JsonElement value = entry.getValue();
            map.put(entry.getKey(), value.isJsonNull() ? null
                    : value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return map;
    }
}
