/*
 * Plain data holder for one portal entry, filled by PortalManager from a decrypted JSON array,
 * stored in the portal database and read back from it. getPortalInfo may overwrite loginJs on the
 * returned object with a template script chosen by connType.
 */
package com.sysaren.linkme.lib.biswifi.module.portal;

public class PortalInfo {
    public String pid;
    public String appid;
    public String connType;
    public String authUrl;
    public String province;
    public String portalUrl;
    public String loginSuccUrl;
    public String loginFailUrl;
    public String loginJs;
    public String logoutJs;
    public String isSupportLoginJs;
    public String isLoginSuccJs;
    public String isLogoutSuccJs;
    public int status;
    public String deviceType;

    @Override
    public String toString() {
        // Lists every field in declaration order; strings are wrapped in single quotes, so a null
        // shows as 'null', while status is printed bare.
        return "PortalInfo{" +
                "pid='" + pid + '\'' +
                ", appid='" + appid + '\'' +
                ", connType='" + connType + '\'' +
                ", authUrl='" + authUrl + '\'' +
                ", province='" + province + '\'' +
                ", portalUrl='" + portalUrl + '\'' +
                ", loginSuccUrl='" + loginSuccUrl + '\'' +
                ", loginFailUrl='" + loginFailUrl + '\'' +
                ", loginJs='" + loginJs + '\'' +
                ", logoutJs='" + logoutJs + '\'' +
                ", isSupportLoginJs='" + isSupportLoginJs + '\'' +
                ", isLoginSuccJs='" + isLoginSuccJs + '\'' +
                ", isLogoutSuccJs='" + isLogoutSuccJs + '\'' +
                ", status=" + status +
                ", deviceType='" + deviceType + '\'' +
                '}';
    }
}
