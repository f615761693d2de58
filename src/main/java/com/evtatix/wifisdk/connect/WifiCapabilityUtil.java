package com.evtatix.wifisdk.connect;

public class WifiCapabilityUtil {

    /**
     * True when the scan capabilities name an EAP (802.1X) key management.
     */
    public static boolean isEapNetwork(String capabilities) {
        return capabilities.contains("EAP");
    }
}
