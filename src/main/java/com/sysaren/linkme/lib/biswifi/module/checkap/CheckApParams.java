package com.sysaren.linkme.lib.biswifi.module.checkap;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The SSIDs and BSSIDs of the items to check, each as a JSON array in item order (a missing value
 * is "").
 */
class CheckApParams {
    private final List<String> ssids = new ArrayList<>();
    private final List<String> bssids = new ArrayList<>();

    void setItems(List<WItem> items) {
        ssids.clear();
        bssids.clear();
        for (WItem item : items) {
            ssids.add(item.ssid == null ? "" : item.ssid);
            bssids.add(item.bssid == null ? "" : item.bssid);
        }
    }

    String getSsids() {
        return JsonUtils.toJson(ssids);
    }

    String getBssids() {
        return JsonUtils.toJson(bssids);
    }
}
