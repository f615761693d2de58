package com.evtatix.wifisdk.common;

import com.evtatix.wifisdk.tools.Log;

/**
 * Trace log of requests and portal pages; follows the same switch as tools.Log.
 */
public class AppLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
