/*
 * Gson exclusion strategy, used by JsonUtils.toJsonExcluding, that drops any field whose name
 * exactly matches an entry in the given array; classes are never skipped.
 */
package com.evtatix.wifisdk.common;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Skips the fields whose names are in the given list.
 */
class FieldExclusionStrategy implements ExclusionStrategy {

    private String[] excludedFields;

    public FieldExclusionStrategy(String[] excludedFields) {
        this.excludedFields = excludedFields;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        boolean result = false;
        // A null array excludes nothing. Matching is case-sensitive on the simple field name, in
        // every class serialized.
        if (excludedFields != null) {
            for (String filed : excludedFields) {
                if (f.getName().equals(filed)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
