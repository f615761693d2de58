package com.chinamobile.app.lib.logic;

import android.util.Log;

/**
 * 调试日志，开关为true时输出调试信息
 * 
 */
public final class DebugLog {

    /**
     * Off by default. Every method below does nothing until setEnabled(true) is called.
     */
    private static boolean enabled = false;

    private static void errorWithTrace(final Object object, final String msg, final Throwable t) {
        if (DebugLog.enabled) {
            Log.e(tagOf(object), msg, t);
        }
    }

    public static void debug(final String tag, final String msg) {
        if (DebugLog.enabled) {
            Log.d(tag, msg);
        }
    }

    private static void debugFor(final Object object, final String msg) {
        if (DebugLog.enabled) {
            Log.d(tagOf(object), msg);
        }
    }

    public static void info(final String tag, final String msg) {
        if (DebugLog.enabled) {
            Log.i(tag, msg);
        }
    }

    private static void infoFor(final Object object, final String msg) {
        if (DebugLog.enabled) {
            Log.i(tagOf(object), msg);
        }
    }

    private static void error(final String tag, final String msg) {
        if (DebugLog.enabled) {
            Log.e(tag, msg);
        }
    }

    private static void errorFor(final Object object, final String msg) {
        if (DebugLog.enabled) {
            Log.e(tagOf(object), msg);
        }
    }

    private static void warn(final String tag, final String msg) {
        if (DebugLog.enabled) {
            Log.w(tag, msg);
        }
    }

    private static void warnFor(final Object object, final String msg) {
        if (DebugLog.enabled) {
            Log.w(tagOf(object), msg);
        }
    }
    
    private static void errorOfThrowable(final Object object, final Throwable tr) {
        if (DebugLog.enabled) {
            Log.e(tagOf(object), "", tr);
        }
    }

    private static void errorOfThrowableTag(final String tag, final Throwable tr) {
        if (DebugLog.enabled) {
            Log.e(tag, "", tr);
        }
    }

    private static void errorWithTraceTag(final String tag, final String msg, final Throwable tr) {
        if (DebugLog.enabled) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * A Class argument yields its simple name, and any other object recurses once with its class.
     * Anonymous classes have an empty simple name, so they log under an empty tag.
     */
    private static String tagOf(Object object) {
        if (object instanceof Class<?>) {
            return ((Class<?>) object).getSimpleName();
        }
        return tagOf(object.getClass());
    }

    private static boolean isEnabled() {
        return DebugLog.enabled;
    }

    /**
     * Reachable from WifiInterface.enableDebug, which also sets Constants.DEBUG alongside this
     * flag.
     */
    protected static void setEnabled(boolean enabled2) {
        DebugLog.enabled = enabled2;
    }

}
