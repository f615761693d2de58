/*
 * Plain record with the same Wi-Fi fields as LuckPasswordEntry, but with type in place of from.
 */
package com.sysaren.linkme.lib.biswifi.module.luck;

public class LuckWifiRecord {
    public String ssid;
    public String bssid;
    public String key;
    public String password;
    public String pwdEncode;
    public long createdTime;
    public int type;
}
