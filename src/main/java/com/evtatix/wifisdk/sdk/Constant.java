package com.evtatix.wifisdk.sdk;

/**
 * 常量管理类
 */
public class Constant {
    public static final String CHINANET = "ChinaNet";
    public static final String CHINANET_EDU = "ChinaNet-edu";
    public static final String CHINAUNICOM = "ChinaUnicom";
    public static final String CMCC = "CMCC";
    public static final String CMCC_EDU = "CMCC-edu";
    public static final String CMCC_WEB = "CMCC-WEB";
    public static final String HK_CSL = "CSL";
    public static final String JP_DOCOMO = "0000docomo";
    public static final String JP_MOBILEPOINT = "mobilepoint";
    public static final String TH_DTAC = "@ dtac wifi";
    /**
     * Spaces and symbols in these values are literal. Trimming or reformatting them changes the
     * string compared.
     */
    public static final String TH_TRUE = "   .@  TRUEWIFI";
    /**
     * Holds each SSID constant above once. A new constant must also be added here to be included.
     */
    public static final String[] ssids = new String[] {
            CMCC,      //移动
            CHINANET,  //电信
            CHINAUNICOM, //联通
            CMCC_EDU,
            CHINANET_EDU,
            CMCC_WEB,
            HK_CSL,
            JP_DOCOMO,
            JP_MOBILEPOINT,
            TH_DTAC,
            TH_TRUE
    };
}
