/*
 * Mutable record of one SSID's state, held as three independent int codes plus the latest
 * connection detail, with nested constant holders that turn each code into a readable name.
 * StateManager hands out the same instance it updates, so holders of a reference see later
 * changes.
 */
package com.sysaren.linkme.lib.biswifi.state;

import com.sysaren.linkme.lib.biswifi.conn.WConnDetail;

/**
 * 自己管理状态属性
 */
public class States {
    /**
     * Every code starts at -1 (UNKNOWN) until something sets it.
     */
    public int wifiState = WifiState.UNKNOWN;
    public int otherState = OtherState.UNKNOWN;
    public int connState = ConnState.UNKNOWN;
    /**
     * Latest WConnDetail behind connState. It is null until a connect or disconnect update, and
     * goes back to null when another SSID joins after a finished connect.
     */
    public WConnDetail connDetail;

    @Override
    public String toString() {
        // Used in StateManager's debug log; a value outside a holder's constants prints as NA.
        return "wifiState:" + WifiState.getDescription(wifiState)
                + ", otherState:" + OtherState.getDescription(otherState)
                + ", connState:" + ConnState.getDescription(connState)
                + ", connDetail:" + connDetail;
    }

    /**
     * wifi状态
     */
    public static class WifiState {
        public static final int UNKNOWN = -1;
        public static final int CONNECTED = 1;
        public static final int DISCONNECTED = 2;

        public static String getDescription(int state) {
            if (UNKNOWN == state) return "UNKNOWN";
            else if (CONNECTED == state) return "CONNECTED";
            else if (DISCONNECTED == state) return "DISCONNECTED";
            else return "NA";
        }
    }

    /**
     * wifi连接后，其它状态
     */
    public static class OtherState {
        public static final int UNKNOWN = -1;
        public static final int PASSWORD_ERROR = 1;
        public static final int PORTAL = 2;

        public static String getDescription(int state) {
            if (UNKNOWN == state) return "UNKNOWN";
            else if (PASSWORD_ERROR == state) return "PASSWORD_ERROR";
            else if (PORTAL == state) return "PORTAL";
            else return "NA";
        }
    }

    /**
     * 连接状态
     */
    public static class ConnState {
        /**
         * Connect codes sit in the 10s and disconnect codes in the 20s, each as in progress, done
         * and failed; for example, 12 is CONNECT_FAIL and 22 is DISCONNECT_FAIL.
         */
        public static final int UNKNOWN = -1;
        public static final int CONNECTING = 10;
        public static final int CONNECTED = 11;
        public static final int CONNECT_FAIL = 12;
        public static final int DISCONNECTING = 20;
        public static final int DISCONNECTED = 21;
        public static final int DISCONNECT_FAIL = 22;

        public static String getDescription(int state) {
            if (UNKNOWN == state) return "UNKNOWN";
            else if (CONNECTING == state) return "CONNECTING";
            else if (CONNECTED == state) return "CONNECTED";
            else if (CONNECT_FAIL == state) return "CONNECT_FAIL";
            else if (DISCONNECTING == state) return "DISCONNECTING";
            else if (DISCONNECTED == state) return "DISCONNECTED";
            else if (DISCONNECT_FAIL == state) return "DISCONNECT_FAIL";
            else return "NA";
        }
    }
}
