package com.sysaren.linkme.lib.biswifi.module.netprobe;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of one probe: its type ("dns", "ping", "online", "connect"), whether it succeeded,
 * and the values it measured, reported as they are. The time it was taken is one of them.
 */
class ProbeResult {
    private final String type;
    private final boolean success;
    private final Map<String, Object> params = new LinkedHashMap<>();

    ProbeResult(String type, long time, boolean success) {
        this.type = type;
        this.success = success;
        params.put("time", time);
    }

    void put(String key, Object value) {
        params.put(key, value);
    }

    Map<String, Object> getParams() {
        return params;
    }

    String getType() {
        return type;
    }

    boolean isSuccess() {
        return success;
    }
}
