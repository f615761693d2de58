/*
 * Plain data model for the global configuration JSON, filled by JsonUtils.fromJson from a bundled
 * asset, a decrypted stored copy or a decrypted server reply. GlobalConfigMgr reads
 * checkNetConfig, dns, appConfig and shareAPConfig from it.
 */
package com.sysaren.linkme.lib.biswifi.module.config.global;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GlobalConfig {
    public CheckNetConfig checkNetConfig;
    public List<Dns> dns;
    public ShareAPConfig shareAPConfig;
    public List<AppConfig> appConfig;
    public List<NotifyConfig> notifyConfigs;

    public class CheckNetConfig {
        public int type;
        public int sleepTime;
        public List<String> urls;
    }

    public class Dns {
        public String dns;
    }

    public class AppConfig {
        public String supplier;
        public SupplierConfig config;
    }

    public class SupplierConfig {
        public String serverUrl;
        public long timeout;
    }

    public class ShareAPConfig {
        /**
         * Holds a string flag rather than a boolean; GlobalConfigMgr treats only "Y", in any case,
         * as on, and treats null or any other text as off.
         */
        @SerializedName("pre_get_3rdparty_password")
        public String preGetSharePassword;
        @SerializedName("show_share_ap_in_upper")
        public String forceUpperShare;
    }

    public class NotifyConfig {
        public String type;
        public String title;
        public String content0;
        public String content1;
        public String ongoing;
        public String sound;
        public String viberate;
        public String lights;
        public String enabled;
    }
}
