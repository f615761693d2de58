/*
 * Gson model of the billing config; the server's "accountConfig" object maps to data, and its
 * "pawfAccountUrl" key maps to billingUrl.
 */
package com.sysaren.linkme.lib.biswifi.module.billing;

import com.google.gson.annotations.SerializedName;

/**
 * account config response
 */
class BillingConfig {
    @SerializedName("accountConfig")
    public DataBean data;

    public static class DataBean {
        @SerializedName("pawfAccountUrl")
        public String billingUrl;
        /**
         * Seconds, not milliseconds, when built by createDefaultConfig.
         */
        public long currentTime;
        public String pollInterval;
        public String pollRepeat;
    }
}
