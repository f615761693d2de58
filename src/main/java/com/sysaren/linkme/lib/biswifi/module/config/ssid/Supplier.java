/*
 * One supplier entry of an SSID rule, with its status value.
 */
package com.sysaren.linkme.lib.biswifi.module.config.ssid;

public class Supplier {
    public int status;
    public String supplier;
}
