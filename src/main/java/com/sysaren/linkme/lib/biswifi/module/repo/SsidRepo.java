/*
 * Gson-mapped record of one network entry in the downloaded repository; SsidRepoMgr fills it from
 * JSON, may re-encrypt pwd, and caches it.
 */
package com.sysaren.linkme.lib.biswifi.module.repo;

import com.google.gson.annotations.SerializedName;

public class SsidRepo {

    public String ssid;
    public String bssid;

    public String pwd;
    public String pwdEncode;

    @SerializedName("score")
    public double gbdScore;
    @SerializedName("isHeavy")
    public String gbdHeavy;
    @SerializedName("extraInfo")
    public String gbdExtra;
    @SerializedName("appid")
    public String appId;
    @SerializedName("key")
    public String shKey;
}
