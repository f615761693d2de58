/*
 * A plain holder for a stored Wi-Fi password entry. toString() prints every field as "name:value"
 * pairs separated by commas, with the plain password written as it is.
 */
package com.sysaren.linkme.lib.biswifi.module.luck;

public class LuckPasswordEntry {
    public String ssid;
    public String bssid;
    public String key;
    public String password;
    public String pwdEncode;
    public long createdTime;
    public int from;

    public LuckPasswordEntry() {
        from = 0;   //default
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ssid:").append(ssid).append(", ")
                .append("bssid:").append(bssid).append(", ")
                .append("key:").append(key).append(", ")
                .append("pwd:").append(password).append(", ")
                .append("pwdEncode:").append(pwdEncode).append(", ")
                .append("createdTime:").append(createdTime).append(", ")
                .append("from:").append(from);
        return sb.toString();
    }

}
