/*
 * Integer codes for connection types, grouped by thousand, with a lookup that turns a code into
 * its constant name for logs.
 */
package com.sysaren.linkme.lib.biswifi.conn;

public class WConnType {
    public static final int ChinaMobile = 1001;
    public static final int ChinaTelecom = 1002;

    public static final int BeiWei = 2001;
    public static final int ChuLian = 2002;
    public static final int NewBridge = 2003;
    public static final int FengChuan = 2004;

    public static final int Universal = 3001;

    public static final int Shop = 4001;
    public static final int Share = 4002;
    public static final int Local = 4003;
    public static final int TestShare = 4004;

    /**
     * Exact-match chain; any unlisted code, such as 1003 or 0, returns "NA", so a new type
     * constant must also be added here or it will be logged as "NA". WConnDetail.toString relies
     * on this to print its type field.
     */
    public static String getDescription(int type) {
        String info = "NA";
        if (type == ChinaMobile) {
            info = "ChinaMobile";
        } else if (type == ChinaTelecom) {
            info = "ChinaTelecom";
        } else if (type == BeiWei) {
            info = "BeiWei";
        } else if (type == ChuLian) {
            info = "ChuLian";
        } else if (type == NewBridge) {
            info = "NewBridge";
        } else if (type == FengChuan) {
            info = "FengChuan";
        } else if (type == Universal) {
            info = "Universal";
        } else if (type == Shop) {
            info = "Shop";
        } else if (type == Share) {
            info = "Share";
        } else if (type == Local) {
            info = "Local";
        } else if (type == TestShare) {
            info = "TestShare";
        }
        return info;
    }
}
