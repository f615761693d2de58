/*
 * Holds one batch of user operation events together with the user, token, partner key, platform
 * and app details that accompany them, as a plain mutable bean. Every field is private and reached
 * only through its getter and setter, which neither validate nor convert values, so a caller fills
 * the fields with setters before handing the object on.
 */
package com.evtatix.wifisdk.event;

import java.util.List;

/**
 * EventList
 * <p>用户操作事件
 */

public class EventList {

    /**
     * As an int field it reads as 0 until setUserId is called.
     */
    private int userId;
    private String token;
    private String sdkPartnerKey;
    /**
     * Also defaults to 0 when never set.
     */
    private int os;
    private String source;
    private String sourceVersion;
    private String appVersion;
    private String packageName;
    /**
     * Null until setEvent is called; the list is held by reference, not copied.
     */
    private List<EventBean> event;

    public String getAppVersion() {
        return appVersion;
    }

    public List<EventBean> getEvent() {
        return event;
    }

    public int getOs() {
        return os;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSdkPartnerKey() {
        return sdkPartnerKey;
    }

    public String getSource() {
        return source;
    }

    public String getSourceVersion() {
        return sourceVersion;
    }

    public String getToken() {
        return token;
    }

    public int getUserId() {
        return userId;
    }



    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getEvent.
     */
    public void setEvent(List<EventBean> event) {
        this.event = event;
    }

    public void setOs(int os) {
        this.os = os;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSdkPartnerKey(String sdkPartnerKey) {
        this.sdkPartnerKey = sdkPartnerKey;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSourceVersion(String sourceVersion) {
        this.sourceVersion = sourceVersion;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
