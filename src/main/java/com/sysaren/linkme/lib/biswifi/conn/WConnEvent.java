/*
 * Event codes for connection progress, split by numeric range into connect events (1001 to 1998)
 * and disconnect events (2001 to 2998), each group with its own range check and name lookup. The
 * outer getDescription first picks the group by range and then asks that group for the exact name.
 * Each step comes as a START/FINISH pair in which FINISH is START plus one, and the pairs are
 * spaced ten apart.
 */
package com.sysaren.linkme.lib.biswifi.conn;

public class WConnEvent {
    /**
     * Example: 1071 passes the connect range check and maps to "WIFI_CONNECT_FINISH"; 1500 passes
     * the same check but matches no constant, so it still yields "NA"; 2999 and 15000 fall outside
     * both ranges and go straight to "NA".
     */
    public static String getDescription(int event) {
        if (ConnectEvent.isValid(event)) {
            return ConnectEvent.getDescription(event);
        }

        if (DisconnectEvent.isValid(event)) {
            return DisconnectEvent.getDescription(event);
        }

        return "NA";
    }

    /**
     * Connect step codes run from 1010 to 1131, and each new step has to stay inside the 1001 to
     * 1998 window that isValid accepts.
     */
    public static class ConnectEvent {
        /**
         * Pair for the whole connect run; the step pairs after it sit numerically above it.
         */
        public static final int CONNECT_START = 1010;
        public static final int CONNECT_FINISH = 1011;

        public static final int VALID_START = 1020;
        public static final int VALID_FINISH = 1021;

        public static final int USER_START = 1030;
        public static final int USER_FINISH = 1031;

        public static final int CARD_START = 1040;
        public static final int CARD_FINISH = 1041;

        public static final int PORTAL_START = 1050;
        public static final int PORTAL_FINISH = 1051;

        public static final int PASSWORD_START = 1060;
        public static final int PASSWORD_FINISH = 1061;

        public static final int WIFI_CONNECT_START = 1070;
        public static final int WIFI_CONNECT_FINISH = 1071;

        public static final int BIND_START = 1080;
        public static final int BIND_FINISH = 1081;

        public static final int LOGON_START = 1090;
        public static final int LOGON_FINISH = 1091;

        public static final int CHECK_NET_START = 1100;
        public static final int CHECK_NET_FINISH = 1101;

        public static final int VERITY_NET_START = 1110;
        public static final int VERITY_NET_FINISH = 1111;

        public static final int PASSWORD_TEST_START = 1120;
        public static final int PASSWORD_TEST_FINISH = 1121;

        public static final int LOGON_TRY_START = 1130;
        public static final int LOGON_TRY_FINISH = 1131;


        /**
         * Both bounds are exclusive, so 1000 and 1999 are rejected; the window is wider than the
         * defined constants, so a value that passes here is not always a named event.
         */
        public static boolean isValid(int event) {
            return (event > 1000) && (event < 1999);
        }

        /**
         * Exact-match chain; any value without a constant, even one inside the valid range,
         * returns "NA", so a new constant must also be added here.
         */
        public static String getDescription(int event) {
            String info = "NA";
            if (event == CONNECT_START) {
                info = "CONNECT_START";
            } else if (event == CONNECT_FINISH) {
                info = "CONNECT_FINISH";
            } else if (event == VALID_START) {
                info = "VALID_START";
            } else if (event == VALID_FINISH) {
                info = "VALID_FINISH";
            } else if (event == USER_START) {
                info = "USER_START";
            } else if (event == USER_FINISH) {
                info = "USER_FINISH";
            } else if (event == CARD_START) {
                info = "CARD_START";
            } else if (event == CARD_FINISH) {
                info = "CARD_FINISH";
            } else if (event == PORTAL_START) {
                info = "PORTAL_START";
            } else if (event == PORTAL_FINISH) {
                info = "PORTAL_FINISH";
            } else if (event == PASSWORD_START) {
                info = "PASSWORD_START";
            } else if (event == PASSWORD_FINISH) {
                info = "PASSWORD_FINISH";
            } else if (event == WIFI_CONNECT_START) {
                info = "WIFI_CONNECT_START";
            } else if (event == WIFI_CONNECT_FINISH) {
                info = "WIFI_CONNECT_FINISH";
            } else if (event == BIND_START) {
                info = "BIND_START";
            } else if (event == BIND_FINISH) {
                info = "BIND_FINISH";
            } else if (event == LOGON_START) {
                info = "LOGON_START";
            } else if (event == LOGON_FINISH) {
                info = "LOGON_FINISH";
            } else if (event == CHECK_NET_START) {
                info = "CHECK_NET_START";
            } else if (event == CHECK_NET_FINISH) {
                info = "CHECK_NET_FINISH";
            } else if (event == VERITY_NET_START) {
                info = "VERITY_NET_START";
            } else if (event == VERITY_NET_FINISH) {
                info = "VERITY_NET_FINISH";
            } else if (event == PASSWORD_TEST_START) {
                info = "PASSWORD_TEST_START";
            } else if (event == PASSWORD_TEST_FINISH) {
                info = "PASSWORD_TEST_FINISH";
            } else if (event == LOGON_TRY_START) {
                info = "LOGON_TRY_START";
            } else if (event == LOGON_TRY_FINISH) {
                info = "LOGON_TRY_FINISH";
            }
            return info;
        }
    }

    /**
     * Disconnect step codes, paired START/FINISH from 2010 to 2031.
     */
    public static class DisconnectEvent {
        /**
         * Pair for the whole disconnect run, below the logoff and Wi-Fi steps numerically.
         */
        public static final int DISCONNECT_START = 2010;
        public static final int DISCONNECT_FINISH = 2011;

        public static final int LOGOFF_START = 2020;
        public static final int LOGOFF_FINISH = 2021;

        public static final int WIFI_DISCONNECT_START = 2030;
        public static final int WIFI_DISCONNECT_FINISH = 2031;

        /**
         * Exclusive bounds, so only 2001 to 2998 are accepted.
         */
        public static boolean isValid(int event) {
            return (event > 2000) && (event < 2999);
        }

        /**
         * Same exact-match scheme as the connect group, with "NA" as the fallback.
         */
        public static String getDescription(int event) {
            String info = "NA";
            if (event == DISCONNECT_START) {
                info = "DISCONNECT_START";
            } else if (event == DISCONNECT_FINISH) {
                info = "DISCONNECT_FINISH";
            } else if (event == LOGOFF_START) {
                info = "LOGOFF_START";
            } else if (event == LOGOFF_FINISH) {
                info = "LOGOFF_FINISH";
            } else if (event == WIFI_DISCONNECT_START) {
                info = "WIFI_DISCONNECT_START";
            } else if (event == WIFI_DISCONNECT_FINISH) {
                info = "WIFI_DISCONNECT_FINISH";
            }
            return info;
        }
    }

    /**
     * Range check for 10001 to 19998 with exclusive bounds; WConnEvent.getDescription does not
     * test this range, so such codes are described as "NA".
     */
    static class TimerEvent {
        public static boolean isValid(int event) {
            return (event > 10000) && (event < 19999);
        }
    }
}
