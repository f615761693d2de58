/*
 * Keeps process-wide static state for AP-check reporting: the current group tag and a pending JSON
 * payload. The manager creates tags through newCheckTag and records each outcome through setTag.
 * buildPayload stores a snapshot of a list of items under the current tag, and takePayload hands
 * that snapshot out once and then clears it.
 */
package com.sysaren.linkme.lib.biswifi.module.checkap;

import com.sysaren.linkme.lib.biswifi.entity.WItem;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckApReport {

    /**
     * Holds the tag of the latest recorded check; it starts empty.
     */
    private static String tag = "";

    private static String payload = null;

    public static String getTag() {
        return tag == null ? "" : tag;
    }

    /**
     * A non-empty prefix gives "prefix_" followed by a random UUID; a null or empty prefix gives
     * the bare UUID.
     */
    private static String makeTag(String prefix) {
        if (prefix != null && prefix.length() != 0) {
            return prefix + "_" + randomUuid();
        } else {
            return randomUuid();
        }
    }

    private static JSONObject toJson(WItem item) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("appid", emptyIfNull(item.appId));
        obj.put("ssid", emptyIfNull(item.ssid));
        obj.put("bssid", emptyIfNull(item.bssid));
        obj.put("level", item.level);
        obj.put("frequency", item.frequency);
        obj.put("gbdHeavy", emptyIfNull(item.gbdHeavy));
        obj.put("gbdScore", item.gbdScore);
        obj.put("extraInfo", emptyIfNull(item.gbdExtra));
        return obj;
    }

    public static void setTag(String curTag, boolean success) {
        if (!success) {
            // A failed check stores the tag with "_fail" appended, so success and failure of the
            // same group stay distinct.
            curTag = curTag + "_fail";
        }

        if (curTag != null && !curTag.equals(tag)) {
            tag = curTag;
        }
    }

    /**
     * Puts items with paSupport equal to 1 first, then all the others. "total" is the full count
     * and "support" counts only the first group; a null list leaves the earlier payload untouched.
     */
    public static void buildPayload(List<WItem> items) {
        if (items == null) {
            return;
        }

        JSONObject jo = new JSONObject();
        try {
            int support = 0;
            int total = items.size();
            jo.put("groupId", getTag());
            JSONArray supportList = new JSONArray();
            for (WItem item : items) {
                if (item.paSupport == 1) {
                    supportList.put(toJson(item));
                    support++;
                }
            }
            for (WItem item : items) {
                if (item.paSupport != 1) {
                    supportList.put(toJson(item));
                }
            }
            jo.put("list", supportList);
            jo.put("total", total);
            jo.put("support", support);

        } catch (Exception e) {
            e.printStackTrace();
        }

        payload = jo.toString();
    }

    public static String newCheckTag() {
        return makeTag("check");
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Hands the payload out once; a second call returns null until buildPayload runs again.
     */
    public static String takePayload() {
        String temp = payload;
        payload = null;
        return temp;
    }

    private static String randomUuid() {
        return UUID.randomUUID().toString();
    }

}
