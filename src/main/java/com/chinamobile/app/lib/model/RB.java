/*
 * Holds request values such as passwords, network addresses, phone, mail and WLAN identifiers as
 * public strings, all null until assigned, with no validation.
 */
package com.chinamobile.app.lib.model;

public class RB {
    public String acip;
    public String apmac;
    public String billingType;
    public String custCode;
    public String effDate;
    public String expDate;
    public String gisx;
    public String gisy;
    public String ip;
    public String mac;
    public String mailAddr;
    public String mobilePhone;
    /**
     * This is a separate field from mobilePhone, because Java names are case-sensitive, so setting
     * one leaves the other null.
     */
    public String mobilephone;
    public String nasid;
    public String newPass;
    public String oldPass;
    public String pass;
    public String ssid;
    public String validcode;

    public String wlanacip;
    public String wlanacname;
    public String wlanapmac;
    public String wlanusermac;
}
