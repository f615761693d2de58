/*
 * Integer error codes for connection results, with helpers that sort a code into continuable or
 * not and map it to its constant name for logs.
 */
package com.sysaren.linkme.lib.biswifi.conn;

public class WConnError {
    public static final int ERROR_OK = 0;
    public static final int ERROR_FAIL = 1;
    public static final int ERROR_FAIL_RESUME = 2;
    public static final int ERROR_TIMEOUT = 3;
    public static final int ERROR_CANCEL = 4;

    public static final int ERROR_SERVER = 301;
    public static final int ERROR_CONNECTOR = 302;

    /**
     * Only ERROR_OK and ERROR_FAIL_RESUME count as continuable; every other value, including
     * ERROR_TIMEOUT, ERROR_SERVER and unlisted codes, returns false.
     */
    public static boolean isContinuable(int error) {
        return (error == ERROR_OK)
                || (error == ERROR_FAIL_RESUME);
    }

    public static boolean isUnContinuable(int error) {
        return !isContinuable(error);
    }

    /**
     * Exact-match chain over the top-level constants only; any other value, such as 5, returns
     * "NA".
     */
    public static String getDescription(int error) {
        String info = "NA";
        if (error == ERROR_OK) {
            info = "ERROR_OK";
        } else if (error == ERROR_FAIL) {
            info = "ERROR_FAIL";
        } else if (error == ERROR_FAIL_RESUME) {
            info = "ERROR_FAIL_RESUME";
        } else if (error == ERROR_TIMEOUT) {
            info = "ERROR_TIMEOUT";
        } else if (error == ERROR_CANCEL) {
            info = "ERROR_CANCEL";
        } else if (error == ERROR_SERVER) {
            info = "ERROR_SERVER";
        } else if (error == ERROR_CONNECTOR) {
            info = "ERROR_CONNECTOR";
        }
        return info;
    }

    /**
     * Finer codes grouped by thousand, with CODE_WIFI_* in the 1000s, CODE_CONNECT_* in the 2000s
     * and CODE_COMPOSITE_* in the 3000s; getDescription does not know them, so passing one yields
     * "NA".
     */
    public static class ExtraCode {
        public static final int CODE_WIFI_DISABLE = 1000;
        public static final int CODE_WIFI_REMOVE_CONFIG_FAIL = 1001;
        public static final int CODE_WIFI_INPUT_ERROR = 1002;
        public static final int CODE_WIFI_PASSWORD_ERROR = 1003;
        public static final int CODE_WIFI_PASSWORD_TRY_OVER = 1004;

        public static final int CODE_CONNECT_NO_AUTH = 2001;

        public static final int CODE_COMPOSITE_TRY_OVER = 3000;
        public static final int CODE_COMPOSITE_TIMEOUT = 3001;
        public static final int CODE_COMPOSITE_CANCEL = 3002;
        public static final int CODE_COMPOSITE_WIFI_DISABLE = 3003;
    }
}
