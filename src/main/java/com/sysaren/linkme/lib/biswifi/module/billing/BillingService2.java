package com.sysaren.linkme.lib.biswifi.module.billing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

/**
 * Base of the billing service: a partial wake lock, taken by the alarm receiver, keeps the device
 * awake while the intent is handled and the upload it starts runs. The lock times out, since the
 * upload ends after onHandleIntent returns.
 */
public abstract class BillingService2 extends IntentService {

    private static final long WAKE_LOCK_TIMEOUT = 30 * 1000L;

    private static PowerManager.WakeLock wakeLock;

    public BillingService2(String name) {
        super(name);
    }

    static synchronized void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return;
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "biswifi:billing");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(WAKE_LOCK_TIMEOUT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WLogger.debug("BillingService", "handle " + (intent != null ? intent.getAction() : null));
    }
}
