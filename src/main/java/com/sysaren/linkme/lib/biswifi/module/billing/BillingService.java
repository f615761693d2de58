package com.sysaren.linkme.lib.biswifi.module.billing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

/**
 * 计费
 * <p>
 * A partial wake lock, taken by the alarm receiver, keeps the device awake while the intent is
 * handled and the upload it starts runs. The lock times out, since the upload ends after
 * onHandleIntent returns.
 */
public class BillingService extends IntentService {

    private static final long WAKE_LOCK_TIMEOUT = 30 * 1000L;

    private static PowerManager.WakeLock wakeLock;

    public BillingService() {
        super("BillingService");
        // With redelivery on, an intent interrupted by process death is delivered again, so
        // handlers must tolerate a repeated action.
        this.setIntentRedelivery(true);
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
        // The log line runs first for every intent, including null intents and unknown actions.
        WLogger.debug("BillingService", "handle " + (intent != null ? intent.getAction() : null));
        if (intent != null) {
            // Exceptions from the handlers are caught and printed; unknown actions are ignored.
            try {
                final String action = intent.getAction();
                if (action != null) {
                    if (action.equals("com.pingan.wifisdk.module.billing.action.start")) {
                        BillingManager.getInstance().onStartIntent(BillingService.this);
                    } else if (action.equals(BillingReceiver.ACTION_CONNECTING_BILLING)) {
                        BillingManager.getInstance().onConnectingIntent(BillingService.this);
                    } else if (action.equals("com.pingan.wifisdk.module.billing.action.stop")) {
                        BillingManager.getInstance().onStopIntent(BillingService.this);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
