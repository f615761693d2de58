package com.sysaren.linkme.lib.biswifi.module.model.decision.tree;

import com.sysaren.linkme.lib.biswifi.module.http.WResponse;

/**
 * The model as Base64 of its gzipped text, its tag and its update time. Code 6009 means no newer
 * model.
 */
class TreeDotResponse extends WResponse {
    public DataBean data;

    class DataBean {
        public String model;
        public String tag;
        public long lastUpdatedTime;
    }
}
