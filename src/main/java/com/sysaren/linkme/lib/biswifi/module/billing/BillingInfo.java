/*
 * Plain field holder for one billing record: user, device and card ids, location, app version,
 * carrier, access point, shop values and a long time difference.
 */
package com.sysaren.linkme.lib.biswifi.module.billing;

class BillingInfo {
    String id;
    String cardId;
    String userId;
    String deviceId;//手机唯一号
    String os;
    String apNum;
    String authFlag;
    String logTime;
    long difference;
    String apKey;
    String lat;
    String lng;
    String appVersion;//app版本
    String carrier;//电信运营商代码
    String shopId;
    String bssid;
    String ssid;
    String status;
    String from;
    String shopUserId;

    void clear() {
    }
}
