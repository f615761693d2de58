/*
 * Stand-in for the maker's logging library, which is not in the tree: the calls the library makes,
 * handed on to android.util.Log.
 */
package com.sysaren.linkme.immutable.log;

import android.util.Log;

public class Lg {

    public static void vWithTag(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void dWithTag(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void iWithTag(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void wWithTag(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void eWithTag(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
