/*
 * Extends RB with request and result string fields; the four redeclared names hide RB's same-named
 * fields.
 */
package com.chinamobile.app.lib.model;

public class LRB extends RB {
    public String custCode;
    public String mac;
    public String opType;
    public String osType;
    public String req_date;
    public String resultCode;
    public String resultInfo;

    public String wlanacname;
    public String wlanapmac;
}
