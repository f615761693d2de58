package com.sysaren.linkme.lib.biswifi.module.luck;

import com.sysaren.linkme.lib.biswifi.module.http.WResponse;

import java.util.List;

/**
 * Each pwd is DES3 under the server key keyIndex, like the shared-password reply.
 */
class GetLuckPasswordResponse extends WResponse {
    public DataBean data;

    public class DataBean {
        public String keyIndex;
        public List<PwdBean> pwds;
    }

    public class PwdBean {
        public String ssid;
        public String key;
        public String pwd;
        public long createdTime;
    }
}
