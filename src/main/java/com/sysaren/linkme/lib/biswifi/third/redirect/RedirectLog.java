/*
 * Prefixes tags and sends debug and warning messages to WLogger, behind one static switch.
 * UaConnector's constructor sets that switch for all callers.
 */
package com.sysaren.linkme.lib.biswifi.third.redirect;

import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

class RedirectLog {
    private static boolean enabled = true;

    /**
     * Null gives "UALog", "UALog" stays as it is, and any other tag gets the prefix; for example,
     * "UARedirect" becomes "UALog-UARedirect".
     */
    private static String value(String tag) {
        if (tag == null) {
            tag = "UALog";
        } else {
            if (tag.equals("UALog")) {
                tag = "UALog";
            } else {
                tag = "UALog" + "-" + tag;
            }
        }
        return tag;
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            WLogger.debug(value(tag), msg);
        }
    }

    public static void logError(String tag, String msg, Throwable e) {
        if (enabled) {
            WLogger.warn(value(tag), msg, e);
        }
    }

    public static void setEnabled(boolean enabled) {
        RedirectLog.enabled = enabled;
    }
}
