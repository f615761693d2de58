/*
 * Keeps one process-wide GlobalConfig and refreshes it from the server. init stores the Context,
 * then goes one of two ways: if ConfigFileStore already holds a saved copy, it starts a server
 * update directly; otherwise it first loads the bundled stg or prd asset on a TaskExecutor thread
 * and then updates. A successful reply's data string is decrypted, parsed and swapped into config,
 * and the still-encrypted string is saved for loadCachedConfig to decrypt later. Every getter
 * calls loadCachedConfig first, so init must run before any getter because that path needs
 * context.
 */
package com.sysaren.linkme.lib.biswifi.module.config.global;

import android.content.Context;

import com.sysaren.linkme.immutable.utils.IoUtil;
import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.store.file.ConfigFileStore;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.JsonUtils;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TaskExecutor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务端全局配置
 */
public class GlobalConfigMgr {
    private static final String TAG = "GlobalConfigMgr";
    private static final Object instanceLock = new Object();
    private static volatile GlobalConfigMgr INSTANCE = null;
    /**
     * True while the asset read is pending; updateFromServer returns early until it is cleared, so
     * the background task calls updateFromServer itself afterwards.
     */
    private boolean preparing = false;
    /**
     * True from the start of a server request until its listener runs, so overlapping
     * updateFromServer calls are dropped rather than queued.
     */
    private boolean updating = false;
    private Context context;
    private volatile GlobalConfig config;

    public static GlobalConfigMgr getInstance() {
        if (INSTANCE == null) {
            synchronized (instanceLock) {
                if (INSTANCE == null) {
                    INSTANCE = new GlobalConfigMgr();
                }
            }
        }
        return INSTANCE;
    }

    private GlobalConfigMgr() {
    }

    /**
     * Reads global_config_stg.json or global_config_prd.json from assets; an empty file or any
     * exception while opening, reading or parsing yields null.
     */
    private GlobalConfig readDefaultConfig(boolean stg) {
        String file = null;
        if (stg) {
            file = "global_config_stg.json";
        } else {
            file = "global_config_prd.json";
        }
        try {
            InputStream in = context.getAssets().open(file);
            byte[] rawData = IoUtil.readAllBytesAndClose(in);
            String rawJson = new String(rawData);
            if (rawJson.length() > 0) {
                return JsonUtils.fromJson(rawJson, GlobalConfig.class);
            }
            return null;
        } catch (Exception e) {
            WLogger.warn(TAG, "read default global config from file exception.", e);
            return null;
        }
    }

    private void prepareDefaultConfig() {
        if (ConfigFileStore.hasConfig(context)) {
            updateFromServer();
            return;
        }

        // Set before the task is queued, so an updateFromServer call arriving before the asset is
        // read is ignored.
        preparing = true;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GlobalConfig configBack = readDefaultConfig(WEnv.isStg());
                    synchronized (GlobalConfigMgr.this) {
                        // Only fills an empty config, so a value set by another thread in the
                        // meantime is not overwritten.
                        if (configBack != null && config == null) {
                            WLogger.debug(TAG, "prepare default config");
                            config = configBack;
                        }
                    }
                } catch (Exception e) {
                    WLogger.warn(TAG, "prepare default config exception.", e);
                } finally {
                    // Cleared before the call below; otherwise updateFromServer would still see
                    // preparing and skip the update.
                    preparing = false;
                }
                updateFromServer();
            }
        });
    }

    public void init(Context context) {
        this.context = context;
        prepareDefaultConfig();
    }

    public void updateFromServer() {
        if (preparing) {
            WLogger.debug(TAG, "config is preparing, ignore");
            return;
        }

        if (updating) {
            WLogger.debug(TAG, "update is running, ignore");
            return;
        }

        GlobalConfigTask task = new GlobalConfigTask(new HttpListener<GlobalConfigResponse>() {
            @Override
            public void onResult(HttpResult<GlobalConfigResponse> result) {
                if (result != null && result.getCode() == 200) {
                    GlobalConfigResponse resp = result.getResponse();
                    // Success needs both HTTP 200 and resp.isOK(); a success with null data leaves
                    // config untouched but still ends the update.
                    if (resp != null && resp.isOK()) {
                        WLogger.debug(TAG, "update success");
                        if (resp.data != null) {
                            String strJson = SecureUtils.decryptDes3(resp.data);
                            GlobalConfig configBack = JsonUtils.fromJson(strJson, GlobalConfig.class);
                            if (configBack != null) {
                                synchronized (GlobalConfigMgr.this) {
                                    config = configBack;
                                }
                                // The encrypted form is stored, matching the decryptDes3 call in
                                // loadCachedConfig; nothing is saved when parsing yields null.
                                ConfigFileStore.saveConfig(context, resp.data);
                            }
                        }
                        updating = false;
                        return;
                    }
                }

                updating = false;
                WLogger.debug(TAG, "update fail");
            }
        });


        // Set just before the request starts; the listener resets it on both the success and
        // failure paths.
        updating = true;
        WLogger.debug(TAG, "update exec");
        task.retry(0L, 2, new long[]{1000L, 5000L});
    }

    private void loadCachedConfig() {
        // Fast path once any config is in memory, so the stored file is only read while config is
        // still null.
        if (config != null) return;

        String cachedStr = ConfigFileStore.readConfig(context);
        if (cachedStr == null) return;

        String jsonStr = SecureUtils.decryptDes3(cachedStr);
        if (jsonStr != null) {
            GlobalConfig configBack = JsonUtils.fromJson(jsonStr, GlobalConfig.class);
            if (configBack != null) {
                // Checked again under the lock because another thread may have set config after
                // the unlocked check above.
                synchronized (this) {
                    if (config == null) {
                        config = configBack;
                    }
                }
            }
        }
    }

    public GlobalConfig.CheckNetConfig getCheckNetConfig() {
        loadCachedConfig();
        return config != null ? config.checkNetConfig : null;
    }

    public String getServerUrl() {
        loadCachedConfig();
        if (config != null && config.appConfig != null) {
            for (GlobalConfig.AppConfig appConfig : config.appConfig) {
                // Returns the serverUrl of the first entry whose supplier equals WifiType.Cmcc's
                // id and whose config is non-null; a matching entry with a null config is passed
                // over and the search goes on.
                if (appConfig.supplier.equals(WifiType.Cmcc.getId())) {
                    if (appConfig.config != null) {
                        return appConfig.config.serverUrl;
                    }
                }
            }
        }
        return null;
    }

    public boolean isPreGetSharePassword() {
        loadCachedConfig();
        if (config != null && config.shareAPConfig != null && config.shareAPConfig.preGetSharePassword != null) {
            // Example: "Y" or "y" gives true; "N", "yes" or an empty string gives false.
            return config.shareAPConfig.preGetSharePassword.equalsIgnoreCase("Y");
        }
        return false;
    }

    /**
     * Returns a new list of the dns strings in config order, or null rather than an empty list
     * when there are no entries.
     */
    public List<String> getDnsList() {
        loadCachedConfig();
        List<String> dnsList = null;
        if (config != null && config.dns != null && config.dns.size() > 0) {
            dnsList = new ArrayList<>();
            for (GlobalConfig.Dns dns : config.dns) {
                dnsList.add(dns.dns);
            }
        }
        return dnsList;
    }
}
