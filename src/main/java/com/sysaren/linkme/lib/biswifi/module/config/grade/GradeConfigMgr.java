/*
 * Keeps per-app grades sent by the server and answers grade lookups. init stores the Context;
 * unless a previous update time or any stored grade exists, it first applies the bundled stg or
 * prd asset on a TaskExecutor thread, then asks the server. handleResponse turns the reply's
 * appId-to-grade map into GradeConfig rows, replaces every stored row through GradeConfigUtils and
 * stamps the update time in ConfigPrefs. getGradeType looks in gradeCache, then the database, and
 * falls back to grade 0; saving new grades also empties the cache.
 */
package com.sysaren.linkme.lib.biswifi.module.config.grade;

import android.content.Context;

import com.sysaren.linkme.immutable.utils.IoUtil;
import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.database.GradeConfigUtils;
import com.sysaren.linkme.lib.biswifi.entity.GradeType;
import com.sysaren.linkme.lib.biswifi.store.prefs.ConfigPrefs;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.JsonUtils;
import com.sysaren.linkme.lib.biswifi.util.TaskExecutor;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务端应用分级
 */
public class GradeConfigMgr {
    private static final String TAG = "GradeConfigMgr";
    private static final Object instanceLock = new Object();
    private static volatile GradeConfigMgr INSTANCE = null;
    private Context context;
    /**
     * True while the asset is being applied; updateFromServer ignores calls until the background
     * task clears it and calls updateFromServer itself.
     */
    private boolean preparing = false;
    private boolean updating = false;
    /**
     * Holds every looked-up app id, including ids missing from the database, which are cached as
     * grade 0.
     */
    private HashMap<String, GradeConfig> gradeCache = new HashMap<>();

    public static GradeConfigMgr getInstance() {
        if (INSTANCE == null) {
            synchronized (instanceLock) {
                if (INSTANCE == null) {
                    INSTANCE = new GradeConfigMgr();
                }
            }
        }
        return INSTANCE;
    }

    private GradeConfigMgr() {
    }

    private GradeConfigResponse readDefaultResponse(boolean stg) {
        String file = null;
        if (stg) {
            file = "grade_config_stg.json";
        } else {
            file = "grade_config_prd.json";
        }
        try {
            InputStream in = context.getAssets().open(file);
            byte[] rawData = IoUtil.readAllBytesAndClose(in);
            String rawJson = new String(rawData);
            if (rawJson.length() > 0) {
                return JsonUtils.fromJson(rawJson, GradeConfigResponse.class);
            }
            return null;
        } catch (Exception e) {
            WLogger.warn(TAG, "read default grade config from file exception.", e);
            return null;
        }
    }

    private void prepareDefaultConfig() {
        // Either marker means grades were applied before, so the asset is skipped to avoid
        // replacing them.
        if (ConfigPrefs.getGradeUpdateTime(context) != 0
                || GradeConfigUtils.countGrades(context) != 0) {
            updateFromServer();
            return;
        }

        preparing = true;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GradeConfigResponse respBack = readDefaultResponse(WEnv.isStg());
                    // Both markers are rechecked here, so the asset is applied only if nothing was
                    // stored since the first check.
                    if (respBack != null
                            && ConfigPrefs.getGradeUpdateTime(context) == 0
                            && GradeConfigUtils.countGrades(context) == 0) {
                        WLogger.debug(TAG, "prepare default config");
                        handleResponse(respBack);
                    }
                } catch (Exception e) {
                    WLogger.warn(TAG, "prepare default config exception.", e);
                } finally {
                    // Cleared before the call below; otherwise updateFromServer would still see
                    // preparing and skip.
                    preparing = false;
                }
                updateFromServer();
            }
        });
    }

    private void handleResponse(GradeConfigResponse resp) {
        if (resp != null) {
            if (resp.data != null) {
                List<GradeConfig> configList = new ArrayList<>();
                // Example: {"a":"1","b":"x"} saves only a with grade 1; the parse failure for b is
                // logged and that entry is dropped.
                for (Map.Entry<String, String> entry : resp.data.entrySet()) {
                    try {
                        GradeConfig gradeConfig = new GradeConfig();
                        gradeConfig.setAppId(entry.getKey());
                        gradeConfig.setGrade(Integer.parseInt(entry.getValue()));
                        configList.add(gradeConfig);
                    } catch (Exception e) {
                        WLogger.warn(TAG, "parse grade config exception.", e);
                    }
                }
                saveGradeConfigs(configList);
            } else {
                // A reply without data removes all stored grades.
                saveGradeConfigs(null);
            }
            // Stamped even when data was null or every entry failed, so prepareDefaultConfig will
            // not reapply the asset later.
            ConfigPrefs.setGradeUpdateTime(context, TimeUtils.currentTimeMillis());
        }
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

        GradeConfigTask task = new GradeConfigTask(new HttpListener<GradeConfigResponse>() {
            @Override
            public void onResult(HttpResult<GradeConfigResponse> result) {
                if (result != null && result.getCode() == 200) {
                    GradeConfigResponse resp = result.getResponse();
                    if (resp != null && resp.isOK()) {
                        WLogger.debug(TAG, "update success");
                        handleResponse(resp);
                        updating = false;
                        return;
                    }
                }

                updating = false;
                WLogger.debug(TAG, "update fail");
            }
        });

        // The listener resets updating on success and failure alike.
        updating = true;
        WLogger.debug(TAG, "update exec");
        task.retry(0L, 2, new long[]{1000L, 5000L});
    }

    public void clearCache() {
        if (gradeCache != null) {
            gradeCache.clear();
        }

        GradeConfigUtils.removeAllGrades(context);
    }

    /**
     * Returns the id unchanged; every lookup key passes through it.
     */
    private String normalizeAppId(String appId) {
        return appId;
    }

    private synchronized void saveGradeConfigs(List<GradeConfig> configList) {
        // Clears the cache and the database rows first, so an app absent from the new list no
        // longer keeps its old grade.
        clearCache();
        GradeConfigUtils.saveAllGrades(context, configList);
    }

    private synchronized GradeConfig findGradeConfig(String appId) {
        GradeConfig ret = null;
        final String normAppId = normalizeAppId(appId);
        // A null app id returns null, which getGradeType turns into GRADE_LV0.
        if (normAppId != null) {
            if (gradeCache != null) {
                ret = gradeCache.get(normAppId);
            }

            // On a cache miss the database is queried; a miss there yields a grade 0 entry that is
            // cached, so later lookups of that id skip the database until the cache is cleared.
            if (ret == null) {
                ret = GradeConfigUtils.getGradeByAppId(context, normAppId);
                if (ret == null) {
                    ret = new GradeConfig();
                    ret.setAppId(normAppId);
                    ret.setGrade(0);
                }

                if (gradeCache != null) {
                    gradeCache.put(normAppId, ret);
                }
            }
        }
        return ret;
    }

    public int getGradeType(String appId) {
        int ret = GradeType.GRADE_LV0;
        GradeConfig gradeConfig = findGradeConfig(appId);
        if (gradeConfig != null) {
            ret = gradeConfig.getGradeType();
        }
        return ret;
    }
}
