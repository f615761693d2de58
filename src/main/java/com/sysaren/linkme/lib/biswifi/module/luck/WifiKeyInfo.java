/*
 * Plain holder of SSID, BSSID, key, password and creation time, with no encoded password.
 */
package com.sysaren.linkme.lib.biswifi.module.luck;

public class WifiKeyInfo {
    public String ssid;
    public String bssid;
    public String key;
    public String password;
    public long createdTime;
}
