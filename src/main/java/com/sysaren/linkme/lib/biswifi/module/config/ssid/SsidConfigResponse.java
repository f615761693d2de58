package com.sysaren.linkme.lib.biswifi.module.config.ssid;

import com.sysaren.linkme.lib.biswifi.module.http.WResponse;

import java.util.List;

/**
 * The server's SSID rules (also the form of the bundled asset): the whole list and the time it was
 * last changed.
 */
class SsidConfigResponse extends WResponse {
    public DataBean data;

    class DataBean {
        public long lastUpdatedTime;
        public List<SsidConfig> ssidList;
    }
}
