/*
 * Rates Shared and ShangHu WItems with a downloaded decision-tree model, and uses the level
 * threshold for other items. init stores the context, prepares the OUI scores, loads any saved
 * model in the background, then requests a newer one. A downloaded model is Base64-decoded,
 * gunzipped, saved with its tag and timestamp, and loaded again. loading, reloadPending and loaded
 * coordinate these background loads.
 */
package com.sysaren.linkme.lib.biswifi.module.model.decision.tree;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.store.file.ConfigFileStore;
import com.sysaren.linkme.lib.biswifi.store.prefs.ConfigPrefs;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.model.decision.tree.engine.TreeDecisionEngine;
import com.sysaren.linkme.lib.biswifi.module.model.decision.tree.engine.TreeSample;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import android.util.Base64;
import com.sysaren.linkme.lib.biswifi.util.GzipUtils;
import com.sysaren.linkme.lib.biswifi.util.TaskExecutor;

public class TreeDotMgr {
    private static final Object LOCK = new Object();
    private static volatile TreeDotMgr instance;

    private Context context;

    /**
     * loading is true while a background load runs. reloadPending remembers a loadModel call that
     * arrived during a load. loaded is true only after the latest load finished without an
     * exception.
     */
    private boolean loading;
    private boolean reloadPending;
    private boolean loaded;
    private boolean updating;

    private TreeDotMgr() {
    }

    public static TreeDotMgr getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new TreeDotMgr();
                }
            }
        }
        return instance;
    }

    private void saveLastUpdatedTime(long timestamp) {
        ConfigPrefs.saveDotLastUpdatedTime(context, timestamp);
    }

    private void saveTag(String tag) {
        ConfigPrefs.saveDotTag(context, tag);
    }

    private long getLastUpdatedTime() {
        return ConfigPrefs.getDotLastUpdatedTime(context);
    }

    private String getTag() {
        return ConfigPrefs.getDotTag(context);
    }

    /**
     * loaded is reset at the start of each load, so a failed reload leaves the manager not ready
     * until a later load succeeds.
     */
    private boolean isReady() {
        return !loading && loaded;
    }

    private void fetchUpdate() {
        if (updating) {
            WLogger.debug("TreeDotMgr", "update is running, ignore");
            return;
        }

        TreeDotTask task = new TreeDotTask(getLastUpdatedTime(), new HttpListener<TreeDotResponse>() {
            @Override
            public void onResult(HttpResult<TreeDotResponse> realResult) {
                boolean success = false;
                String model = null;
                boolean none = false;
                // Success needs code 200 and an OK body; it is set even when the body has no
                // usable model, in which case nothing is saved.
                if (realResult != null && realResult.getCode() == 200) {
                    TreeDotResponse response = realResult.getResponse();
                    if (response != null) {
                        if (response.isOK()) {
                            success = true;
                            WLogger.debug("TreeDotMgr", "update success");
                            if (response.data != null) {
                                model = response.data.model;
                                if (model != null && model.length() > 0) {
                                    // Each decoding stage must produce non-empty output before the
                                    // next runs, and the model is stored only if every stage did.
                                    byte[] blob = Base64.decode(model, Base64.DEFAULT);
                                    if (blob != null && blob.length > 0) {
                                        byte[] bytes = GzipUtils.decompress(blob);
                                        if (bytes != null && bytes.length > 0) {
                                            model = new String(bytes);
                                            if (model.length() > 0) {
                                                // Model, tag and timestamp are saved before
                                                // loadModel, so the reload reads the new file and
                                                // the next fetch sends the new timestamp.
                                                ConfigFileStore.saveDotModel(context, model);
                                                saveTag(response.data.tag);
                                                saveLastUpdatedTime(response.data.lastUpdatedTime);
                                                loadModel();
                                            }
                                        }
                                    }
                                }
                            }

                        } else if (response.code() == 6009) {
                            // Code 6009 on a non-OK body is logged as no update instead of a
                            // failure.
                            none = true;
                            WLogger.debug("TreeDotMgr", "update none");
                        }
                    }
                }
                updating = false;
                if (!success && !none) {
                    WLogger.debug("TreeDotMgr", "update fail");
                }
            }
        });
        // Set before exec and cleared in the callback on every outcome, so refreshes made while a
        // request is in flight are ignored.
        updating = true;
        WLogger.debug("TreeDotMgr", "update exec");
        task.exec();
    }

    private void refreshOui() {
        TreeOuiMgr.getInstance().refresh();
    }

    private synchronized void loadModel() {
        if (loading) {
            WLogger.debug("TreeDotMgr", "load is running, reload after it");
            // However many calls arrive during a load, one reload follows it.
            reloadPending = true;
            return;
        }

        // With no saved model nothing is scheduled, loaded stays false, and evaluate keeps using
        // the level threshold.
        if (ConfigFileStore.hasDotModel(context)) {
            loading = true;
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    WLogger.debug("TreeDotMgr", "load begin");
                    try {
                        loaded = false;
                        TreeDecisionEngine.getInstance().load(ConfigFileStore.openDotModel(context));
                        loaded = true;
                    } catch (Exception e) {
                        WLogger.warn("TreeDotMgr", "load exception", e);
                    }
                    WLogger.debug("TreeDotMgr", "load end");
                    // Clearing loading and checking reloadPending under the same lock as loadModel
                    // means a concurrent request is either replayed here or starts its own load.
                    synchronized (TreeDotMgr.this) {
                        loading = false;
                        if (reloadPending) {
                            reloadPending = false;
                            loadModel();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns -1 on a null item or an engine exception. Before a model is ready, and for types
     * other than Shared and ShangHu, it returns 1 when level is above -80, else 0.
     */
    public int evaluate(WItem item) {
        if (item == null) {
            return -1;
        }
        if (!isReady()) {
            return item.level > -80 ? 1 : 0;
        }
        if (item.wifiType != WifiType.Shared && item.wifiType != WifiType.ShangHu) {
            return item.level > -80 ? 1 : 0;
        }
        try {
            TreeSample sample = new TreeSample(item.bssid, item.level, item.appId);
            sample.setOuiScore((float) TreeOuiMgr.getInstance().getScore(item.bssid));
            int code = TreeDecisionEngine.getInstance().evaluate(sample);
            WLogger.debug("TreeDotMgr", "check ssid:" + item.ssid + ", bssid:" + item.bssid +
                    ", level:" + item.level + ", appid:" + item.appId + ", result:" + code);

            // An engine result of 0 is final; any other result still connects when the level is
            // above -80. For example, code 2 at -70 gives 1, and at -85 gives 0.
            if (code == 0) {
                return 0;
            } else if (code == 1 || item.level > -80) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            WLogger.warn("TreeDotMgr", "check exception", e);
        }
        return -1;
    }

    /**
     * context must be set first, because the OUI manager, loadModel and refresh all read it.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        TreeOuiMgr.getInstance().init(this.context);
        loadModel();
        refresh();
    }

    public String describe() {
        return isReady() ? "dot:" + getTag() + "," + TreeOuiMgr.getInstance().describe() : "dot:NA";
    }

    public void refresh() {
        fetchUpdate();
        refreshOui();
    }
}
