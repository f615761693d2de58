/*
 * Provides the device clock, time since boot, an estimated server time, and a sleep that swallows
 * interruption.
 */
package com.sysaren.linkme.lib.biswifi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class TimeUtils {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Estimates server time as the stored server_time_when_boot value plus milliseconds since
     * boot; for example, 1,000,000 plus 5,000 gives 1,005,000. Without a positive stored value it
     * falls back to the device clock.
     */
    public static long getServerTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.sysaren.linkme.lib.bisauth", Context.MODE_PRIVATE);
        if (prefs != null) {
            long dvcBootTime = prefs.getLong("server_time_when_boot", 0L);
            if (dvcBootTime > 0L) {
                return dvcBootTime + getElapsedRealtime();
            }
        }

        return currentTimeMillis();
    }

    /**
     * An interruption is only printed, and the thread's interrupted flag stays cleared.
     */
    public static void sleep(long millisecond) {
        try {
            Thread.sleep(millisecond);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
