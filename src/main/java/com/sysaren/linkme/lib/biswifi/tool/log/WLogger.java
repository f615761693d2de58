/*
 * Static logging facade that hands messages to the ILog set by setLogger, under a "WLog"-based
 * tag, and only while enabled is true. Both must be set, because enabled starts false and logger
 * starts null, so nothing is logged by default.
 */
package com.sysaren.linkme.lib.biswifi.tool.log;

/**
 * Log utilities
 */
public class WLogger {

    private static final String TAG = "WLog";
    private static boolean enabled = false;
    private static ILog logger = null;

    public static void setLogger(ILog lg) {
    	logger = lg;
    }
    
    public static void debug(String tag, String msg) {
        if(enabled && logger != null) {
        	logger.d(resolveTag(tag), msg);
        }
    }

    public static void info(String tag, String msg) {
        if(enabled && logger != null) {
        	logger.i(resolveTag(tag), msg);
        }
    }

    public static void warn(String tag, String msg, Throwable throwable) {
        if(enabled && logger != null) {
            logger.w(resolveTag(tag), msg, throwable);
        }
    }

    public static void warn(String msg, Throwable throwable) {
        if(enabled && logger != null) {
            // The message is logged under the bare "WLog" tag.
            logger.w(TAG, msg, throwable);
        }
    }

    /**
     * Uses resolveTag(null), so the tag is plain "WLog".
     */
    public static void error(String msg) {
        if(enabled && logger != null) {
            logger.e(resolveTag(null), msg, null);
        }
    }

    public static void error(String tag, String msg, Throwable throwable) {
        if(enabled && logger != null) {
            logger.e(resolveTag(tag), msg, throwable);
        }
    }

    public static void setEnabled(boolean flag) {
        enabled = flag;
    }

    public static boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Builds the final tag: null or "WLog" gives "WLog", and "Net" gives "WLog-Net", so the prefix
     * is never doubled.
     */
    private static String resolveTag(String subTag) {
    	if (subTag == null) {
    		return TAG;
    	} else {
    		return TAG.equals(subTag) ? TAG : TAG + "-" + subTag;
    	}
    }
}
