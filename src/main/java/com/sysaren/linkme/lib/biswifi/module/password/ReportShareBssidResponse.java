/*
 * Reply to a bssid share report; its data carries one appid string.
 */
package com.sysaren.linkme.lib.biswifi.module.password;

import com.sysaren.linkme.lib.biswifi.module.http.WResponse;

class ReportShareBssidResponse extends WResponse {
    public DataBean data;

    public class DataBean {
        public String appid;
    }
}
