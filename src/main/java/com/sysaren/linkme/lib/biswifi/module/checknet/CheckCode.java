/*
 * Defines the integer result codes a network check reports and maps each one to a short text
 * label.
 */
package com.sysaren.linkme.lib.biswifi.module.checknet;

public class CheckCode {
    public static final int CODE_UNKNOWN = 0;
    public static final int CODE_CAPABILITY = 1;
    public static final int CODE_PORTAL = 2;
    public static final int CODE_LOST = 3;

    /**
     * Any code outside 0 to 3 matches no branch and returns the empty string.
     */
    public static String getDescription(int codeType) {
        String des = "";
        if (codeType == CODE_UNKNOWN) {
            des = "UNKNOWN";
        } else if (codeType == CODE_CAPABILITY) {
            des = "CAPABILITY";
        } else if (codeType == CODE_PORTAL) {
            des = "PORTAL";
        } else if (codeType == CODE_LOST) {
            des = "LOST";
        }
        return des;
    }
}
