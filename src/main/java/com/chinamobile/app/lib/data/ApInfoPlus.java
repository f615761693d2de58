package com.chinamobile.app.lib.data;

/**
 * ApInfoPlus (扫描到的AP)
 * <p>Description: 扫描上报中的一个AP：bssid、ssid 和信号强度</p>
 */
public class ApInfoPlus {

    String bssid;

    String ssid;

    int level;

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
