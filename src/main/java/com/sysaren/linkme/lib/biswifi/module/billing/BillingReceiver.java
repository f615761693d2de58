/*
 * Drives billing by alarm. schedule sets one wake-up alarm, with a delay chosen by screen state.
 * When the alarm fires, onReceive takes BillingService's wake lock and passes the action to
 * BillingManager. schedule and cancel build matching PendingIntents with the same component,
 * action and request code 0. So cancel removes what schedule set, and schedule replaces an earlier
 * alarm instead of adding a second one.
 */
package com.sysaren.linkme.lib.biswifi.module.billing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

public class BillingReceiver extends BroadcastReceiver {

    public static final String ACTION_CONNECTING_BILLING = "com.pingan.wifisdk.module.billing.action.connecting";

    /**
     * 3 * 60 * 1000 = 180,000 ms while the screen is on.
     */
    private static final int POWER_ON_INTERVAL = 3 * 60 * 1000; //点亮屏幕情况下，计费间隔

    /**
     * 15 * 60 * 1000 = 900,000 ms while the screen is off.
     */
    private static final int POWER_OFF_INTERVAL = 15 * 60 * 1000; //点灭屏幕的情况下，计费间隔

    public static void schedule(Context context) {
        Intent intent = new Intent(context, BillingReceiver.class);
        intent.setAction(ACTION_CONNECTING_BILLING);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Newer Android targets require a mutability flag on a PendingIntent, and this one is
        // never modified.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        if (manager != null) {
            manager.cancel(pendingIntent);
            // The earlier alarm is cancelled first. ELAPSED_REALTIME_WAKEUP counts time since
            // boot, including sleep, and wakes the device, e.g. an off screen gives now + 900,000
            // ms.
            manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + computeDelay(context), pendingIntent);
        }
    }

    public static void cancel(Context context) {
        Intent i = new Intent(context, BillingReceiver.class);
        i.setAction(ACTION_CONNECTING_BILLING);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * isInteractive is used on API 20 and up, isScreenOn before that; without a PowerManager the
     * screen-on delay is used.
     */
    private static int computeDelay(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                return powerManager.isInteractive() ? POWER_ON_INTERVAL : POWER_OFF_INTERVAL;
            } else {
                return powerManager.isScreenOn() ? POWER_ON_INTERVAL : POWER_OFF_INTERVAL;
            }
        }
        return POWER_ON_INTERVAL;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Other actions are ignored. The wake lock is taken before the hand-off, so the device
            // stays awake while BillingManager works.
            if (action != null && action.equals(ACTION_CONNECTING_BILLING)) {
                BillingService.acquireWakeLock(context);
                BillingManager.getInstance().sendAction(context, action);
            }
        }
    }
}
