/*
 * Supplies the billing config. requestConfig posts a request to the config URL, decrypts the
 * response data and sets the upload URL to the locally configured one. It saves that result to the
 * config file and hands it to the callback. When the request fails or yields no data, getConfig
 * answers instead, from the stored file or else from a default built with the current time and the
 * local upload URL. The URLs, header values and device id all come from BillingDataManager.
 */
package com.sysaren.linkme.lib.biswifi.module.billing;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.store.file.ConfigFileStore;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.AppVersionUtil;
import com.sysaren.linkme.lib.biswifi.util.JsonUtils;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class BillingConfigManager {

    private static final String TAG = "BillingConfigMgr";
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile BillingConfigManager instance;
    private static final Object lock = new Object();

    private BillingConfigManager() {

    }

    public static BillingConfigManager getInstance() {
        if (null == instance) {
            synchronized (lock) {
                if (null == instance) {
                    instance = new BillingConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null config is ignored, so the file keeps the last stored config.
     */
    private void saveConfig(Context context, BillingConfig config) {
        if (config != null) {
            final String json = JsonUtils.toJson(config);
            ConfigFileStore.saveBillingConfig(context, json);
        }
    }

    /**
     * Returns null when nothing is stored; a parsed config may still lack data, which getConfig
     * checks.
     */
    private BillingConfig loadLocalConfig(Context context) {
        BillingConfig config = null;
        String json = ConfigFileStore.getBillingConfig(context);
        if (json != null) {
            WLogger.debug(TAG, "get billing config from local.");
            config = JsonUtils.fromJson(json, BillingConfig.class);
        }
        return config;
    }

    private BillingConfig createDefaultConfig(Context context) {
        WLogger.debug(TAG, "get billing config from default.");
        BillingConfig config = new BillingConfig();
        config.data = new BillingConfig.DataBean();
        // Milliseconds become seconds, e.g. 1,700,000,000,123 ms gives 1,700,000,000; the poll
        // fields stay null.
        config.data.currentTime = TimeUtils.currentTimeMillis() / 1000;
        config.data.billingUrl = BillingDataManager.getInstance().getBillingUrl(context);
        return config;
    }

    /**
     * Never returns null, and data is never null: a stored config without data is replaced by the
     * default one.
     */
    BillingConfig getConfig(Context context) {
        BillingConfig config = loadLocalConfig(context);
        if (config == null || config.data == null) {
            config = createDefaultConfig(context);
        }
        return config;
    }


    void requestConfig(final Context context, final ConfigCallback callback) {
        BillingConfigRequest request = new BillingConfigRequest(new IRequestCallBack<BillingConfigResponse>() {
            @Override
            public void onResponse(BaseStatus status, BillingConfigResponse response) {
                BillingConfig config = null;
                // Any unsuccessful status or null response leaves config null, which leads to the
                // fallback below.
                if (status.isSuccessful() && response != null) {
                    String json = SecureUtils.decryptDes3(response.data);
                    config = JsonUtils.fromJson(json, BillingConfig.class);
                }
                // The billing url from the server is always replaced by the locally configured one
                if (config != null && config.data != null) {
                    WLogger.debug(TAG, "request billing config repair billing url to /v4/upload.");
                    config.data.billingUrl = BillingDataManager.getInstance().getBillingUrl(context);
                }
                // Covers a failed request, unparsable JSON or a missing accountConfig object; the
                // fallback is not saved, so the stored file is left as it was.
                if (config == null || config.data == null) {
                    WLogger.debug(TAG, "request billing config fail.");
                    config = getConfig(context);
                } else {
                    WLogger.debug(TAG, "request billing config success.");
                    saveConfig(context, config);
                }
                // On every path the callback gets a non-null config with non-null data; a null
                // callback is allowed.
                if (callback != null) {
                    callback.onResult(config);
                }
            }
        });
        // These fields become the request headers in BillingHeaderRequest and must be set before
        // exec.
        request.channel = BillingDataManager.getInstance().getChannel(context);
        request.deviceType = BillingDataManager.getInstance().getDeviceType(context);
        request.product = BillingDataManager.getInstance().getProduct(context);
        request.version = AppVersionUtil.getVersionName(context);

        request.deviceId = BillingDataManager.getInstance().getDeviceId(context);
        // getReqUrl returns this value, so the config URL depends on WEnv.isNa() and any stored
        // data.
        request.url = BillingDataManager.getInstance().getBillingConfigUrl(context);
        request.exec();
    }

    interface ConfigCallback {
        void onResult(BillingConfig config);
    }

}
