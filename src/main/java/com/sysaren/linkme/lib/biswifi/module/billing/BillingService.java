package com.sysaren.linkme.lib.biswifi.module.billing;

import android.content.Intent;

/**
 * 计费
 */
public class BillingService extends BillingService2 {
    public BillingService() {
        super("BillingService");
        // With redelivery on, an intent interrupted by process death is delivered again, so
        // handlers must tolerate a repeated action.
        this.setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The superclass runs first for every intent, including null intents and unknown actions.
        super.onHandleIntent(intent);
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
