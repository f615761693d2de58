/*
 * Resolves the values the billing requests need. Several getters take a live value from WEnv or
 * AccountManager first. When that value is null or empty, they fall back to the BillingData stored
 * in the config file. The key and URL getters read stored data only under WEnv.isNa() and
 * otherwise use WEnv's URLs or the built-in keys. restoreData loads the stored data into a cache,
 * and saveData writes both the file and the cache.
 */
package com.sysaren.linkme.lib.biswifi.module.billing;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.store.file.ConfigFileStore;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.JsonUtils;

/**
 * 上报助手类
 */
class BillingDataManager {

    private static final String TAG = "BillingDataMgr";
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile BillingDataManager instance;
    private static final Object lock = new Object();

    /**
     * Null until restoreData parses the file or saveData sets it; once non-null, the file is not
     * read again.
     */
    private BillingData billingData;

    private BillingDataManager() {

    }

    static BillingDataManager getInstance() {
        if (null == instance) {
            synchronized (lock) {
                if (null == instance) {
                    instance = new BillingDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the file only while the cache is null; saveData refreshes the cache with the file.
     */
    private void restoreData(Context context) {
        if (null == billingData) {
            String json = ConfigFileStore.getBillingData(context);
            if (json != null) {
                WLogger.debug(TAG, "restore billing data.");
                // If this yields null, the next getter that needs stored data reads the file
                // again.
                billingData = JsonUtils.fromJson(json, BillingData.class);
            }
        }
    }

    String getBillingKey(Context context) {
        // Under isNa with stored data, the stored key is returned even when it is null. Otherwise
        // the environment picks the constant, e.g. stg without isNa returns the STG key.
        if (WEnv.isNa()) {
            restoreData(context);
            if (billingData != null) {
                return billingData.billingKey;
            }
        }
        if (WEnv.isStg()) {
            return BillingData.BILLING_SECURITY_KEY_STG;
        }
        return BillingData.BILLING_SECURITY_KEY_PRD;
    }


    /**
     * Null data is ignored; the cache is updated after the file write, so later getters see the
     * new values without reading the file again.
     */
    void saveData(Context context, BillingData data) {
        if (data != null) {
            WLogger.debug(TAG, "save billing data.");
            ConfigFileStore.saveBillingData(context, JsonUtils.toJson(data));
            billingData = data;
        }
    }

    /**
     * Under isNa with stored data, the stored URL is returned, possibly null; in every other case
     * the URL comes from WEnv.urlOfBillingConfig().
     */
    String getBillingConfigUrl(Context context) {
        if (WEnv.isNa()) {
            restoreData(context);
            if (billingData != null) {
                return billingData.billingConfigUrl;
            }
        }
        return WEnv.urlOfBillingConfig();
    }

    /**
     * BillingConfigManager uses this URL to replace the server's upload URL and to build its
     * default config.
     */
    String getBillingUrl(Context context) {
        if (WEnv.isNa()) {
            restoreData(context);
            if (billingData != null) {
                return billingData.billingUrl;
            }
        }
        return WEnv.urlOfBilling();
    }


    /**
     * The AccountManager id wins when non-empty; for null or "" the stored deviceId is used, and
     * the result is null if neither exists.
     */
    String getDeviceId(Context context) {
        String deviceId = AccountManager.getInstance().getDeviceId();
        if (deviceId == null || deviceId.length() == 0) {
            restoreData(context);
            if (billingData != null) {
                deviceId = billingData.deviceId;
            }
        }
        return deviceId;
    }


    /**
     * Never reads stored data: a null or empty WEnv.deviceType becomes "ANDROID".
     */
    String getDeviceType(Context context) {
        String deviceType = WEnv.deviceType;
        if (deviceType == null || deviceType.length() == 0) {
            deviceType = "ANDROID";
        }
        return deviceType;
    }

    /**
     * Same fallback as getChannel: the WEnv value first, then the stored value, otherwise null or
     * empty.
     */
    String getProduct(Context context) {
        String product = WEnv.product;
        if (product == null || product.length() == 0) {
            restoreData(context);
            if (billingData != null) {
                product = billingData.product;
            }
        }
        return product;
    }


    String getChannel(Context context) {
        String channel = WEnv.channel;
        if (channel == null || channel.length() == 0) {
            restoreData(context);
            if (billingData != null) {
                channel = billingData.channel;
            }
        }
        return channel;
    }

    /**
     * The user id and mobile come from AccountManager, never from the stored file.
     */
    String getUserId(Context context) {
        return AccountManager.getInstance().getUserId();
    }

    String getMobile(Context context) {
        return AccountManager.getInstance().getMobile();
    }

    /**
     * The live session id wins; the stored one is used only when the live one is null or empty.
     */
    String getSessionId(Context context) {
        String sessionId = AccountManager.getInstance().getSessionId();
        if (sessionId == null || sessionId.length() == 0) {
            restoreData(context);
            if (billingData != null) {
                sessionId = billingData.sessionId;
            }
        }
        return sessionId;
    }
}
