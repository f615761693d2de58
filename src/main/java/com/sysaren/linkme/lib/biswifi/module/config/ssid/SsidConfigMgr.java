/*
 * Keeps the SSID rule set in a local store and serves lookups through an in-memory cache. init
 * must be called first because it stores the context. When the store is empty, init seeds it from
 * a bundled JSON asset on a background task and then requests a server update carrying the last
 * saved update time. A successful load from either source writes the time and the rules, then
 * clears the cache so later lookups reread the store. The preparing and updating flags stop an
 * update from starting while seeding or another update is in progress.
 */
package com.sysaren.linkme.lib.biswifi.module.config.ssid;

import android.content.Context;

import com.sysaren.linkme.immutable.utils.IoUtil;
import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.store.prefs.ConfigPrefs;
import com.sysaren.linkme.lib.biswifi.database.SsidConfigStore;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.JsonUtils;
import com.sysaren.linkme.lib.biswifi.util.TaskExecutor;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class SsidConfigMgr {
    private static final Object LOCK = new Object();
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile SsidConfigMgr instance;

    private Context context;
    private boolean preparing = false;
    private boolean updating = false;
    private HashMap<String, SsidConfig> ssidCache = new HashMap<>();

    private SsidConfigMgr() {
    }

    public static SsidConfigMgr getInstance() {
        if (null == instance) {
            synchronized (LOCK) {
                if (null == instance) {
                    instance = new SsidConfigMgr();
                }
            }
        }
        return instance;
    }

    private SsidConfigResponse readDefaultConfig(boolean stg) {
        String assetName;
        if (stg) {
            assetName = "ssid_config_stg.json";
        } else {
            assetName = "ssid_config_prd.json";
        }

        try {
            InputStream is = context.getAssets().open(assetName);
            // Decodes with the platform default charset; an empty asset gives null, the same as a
            // read failure.
            String s = new String(IoUtil.readAllBytesAndClose(is));
            if (s.length() > 0) {
                return JsonUtils.fromJson(s, SsidConfigResponse.class);
            }
        } catch (Exception e) {
            WLogger.warn("SsidConfigMgr", "read default ssid config from file exception.", e);
        }
        return null;
    }

    private void saveUpdatedTime(long value) {
        ConfigPrefs.saveUpdatedTime(context, value);
    }

    /**
     * A null or empty list is ignored, so a response without rules leaves the store untouched.
     * Clearing the cache after saving forces getSsidConfig to reload entries from the store.
     */
    private synchronized void saveSsidList(List<SsidConfig> ssidList) {
        if (ssidList != null && ssidList.size() > 0) {
            SsidConfigStore.save(context, ssidList);
            if (ssidCache != null) {
                ssidCache.clear();
            }
        }
    }

    private void prepareDefaultConfig() {
        int count = SsidConfigStore.count(context);
        if (count == 0) {
            preparing = true;
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SsidConfigResponse r = readDefaultConfig(WEnv.isStg());
                        if (r != null && r.isOK() && r.data != null) {
                            // Checked again on the worker so default rules are written only if the
                            // store is still empty at this point.
                            int _count = SsidConfigStore.count(context);
                            if (_count == 0) {
                                WLogger.debug("SsidConfigMgr", "prepare default config");
                                saveUpdatedTime(r.data.lastUpdatedTime);
                                saveSsidList(r.data.ssidList);
                            }
                        }
                    } catch (Exception e) {
                        WLogger.warn("SsidConfigMgr", "prepare default config exception.", e);
                    } finally {
                        // Cleared in finally so the requestUpdate call below is not rejected, even
                        // when reading the asset throws.
                        preparing = false;
                    }

                    //request once
                    requestUpdate();
                }
            });
        } else {
            //request once
            requestUpdate();
        }
    }

    private long loadUpdatedTime() {
        return ConfigPrefs.loadUpdatedTime(context);
    }

    /**
     * Cache-first lookup keyed by the exact name. On a miss it queries the store and caches only
     * non-null results, so an unknown name reaches the store every time.
     */
    public synchronized SsidConfig getSsidConfig(String ssid) {
        SsidConfig config = null;
        if (ssidCache != null) {
            config = ssidCache.get(ssid);
        }

        if (config == null) {
            config = SsidConfigStore.query(context, ssid);

            if (config != null && ssidCache != null) {
                ssidCache.put(ssid, config);
            }
        }

        return config;
    }

    /**
     * Must run before getSsidConfig or requestUpdate, since both use the stored context.
     */
    public void init(Context context) {
        this.context = context;
        prepareDefaultConfig();
    }

    public void requestUpdate() {
        if (preparing) {
            WLogger.debug("SsidConfigMgr", "config is preparing, ignore");
            return;
        }

        if (updating) {
            WLogger.debug("SsidConfigMgr", "update is running, ignore");
            return;
        }

        HttpListener<SsidConfigResponse> listener = new HttpListener<SsidConfigResponse>() {
            @Override
            public void onResult(HttpResult<SsidConfigResponse> result) {
                // Only an HTTP 200 whose body reports isOK counts as success; in every other case
                // updating is cleared so the next requestUpdate can run.
                if (result != null && result.getCode() == 200) {
                    SsidConfigResponse r = result.getResponse();
                    if (r != null && r.isOK()) {
                        WLogger.debug("SsidConfigMgr", "update success");
                        if (r.data != null) {
                            saveUpdatedTime(r.data.lastUpdatedTime);
                            saveSsidList(r.data.ssidList);
                        }
                        updating = false;
                        return;
                    }
                }
                updating = false;
                WLogger.debug("SsidConfigMgr", "update fail");
            }
        };

        // The last saved update time is handed to the task, which puts it on every attempt's
        // request.
        SsidConfigTask task = new SsidConfigTask(loadUpdatedTime(), listener);
        // Set before retry so a second requestUpdate during the request is ignored.
        updating = true;
        WLogger.debug("SsidConfigMgr", "update exec");
        task.retry(0, 2, new long[]{1000, 5000});
    }

}
