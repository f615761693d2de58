/*
 * Serves a time-dependent score per app id from a local table and refreshes that table from the
 * server. getScore returns the first stored entry whose TimeRule text holds at the current time,
 * and it may start a download when none does. fetchFromServer lets only one download run at a time
 * through the updating flag. saveScores swaps each app's rows for the new rule scores and default
 * score.
 */
package com.sysaren.linkme.lib.biswifi.module.score;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.database.AppIdScoreUtils;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AppIdScoreMgr {

    // Fields

    private static volatile AppIdScoreMgr instance;
    private static final Object lock = new Object();

    /**
     * Set under lock when a download starts and cleared by the task listener on both outcomes;
     * while it is true, further fetch calls do nothing.
     */
    private volatile boolean updating;

    // Methods

    public static AppIdScoreMgr getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppIdScoreMgr();
                }
            }
        }
        return instance;
    }

    private AppIdScoreMgr() {
        updating = false;
    }

    /**
     * Returns -1.0 when no stored entry matches; any download started here does not change this
     * call's result.
     */
    public double getScore(Context context, String appId, boolean autoUpdateWhenEmpty) {

        List<ScoreEntry> scores = AppIdScoreUtils.queryScoresByAppId(context, appId);
        if (scores != null) {
            Calendar calendar = Calendar.getInstance();

            for (ScoreEntry entry : scores) {
                // The first entry in the order the query returns whose rule holds now wins, so
                // that order alone decides between rule rows and the default row.
                if (TimeRule.matchesAt(entry.getRule(), calendar)) {
                    return entry.getScore();
                }
            }
        }

        if (autoUpdateWhenEmpty) {
            fetchFromServer(context);
        }

        return -1.0;
    }

    public void refresh(Context context) {
        fetchFromServer(context);
    }

    public void fetchFromServer(final Context context) {

        boolean start;
        // Test and set happen together under lock, so two concurrent callers cannot both see false
        // and both start a task.
        synchronized (lock) {
            start = !updating;
            updating = true;
        }
        if (start) {

            AppIdScoreTask task = new AppIdScoreTask(new HttpListener<AppIdScoreResponse>() {
                @Override
                public void onResult(HttpResult<AppIdScoreResponse> result) {
                    // Only a 200 reply with an OK body is saved; any other result, including a
                    // null one, just clears updating so a later call can retry.
                    if (result != null && result.getCode() == 200) {
                        AppIdScoreResponse response = result.getResponse();
                        if (response != null && response.isOK()) {
                            WLogger.debug("AppIdScoreMgr", "update success");
                            saveScores(context, response);
                            updating = false;
                            return;
                        }
                    }
                    updating = false;
                    WLogger.debug("AppIdScoreMgr", "update fail");
                }
            });

            // exec
            updating = true;
            WLogger.debug("AppIdScoreMgr", "update exec");
            task.exec();
        }
    }

    /**
     * For each app id, builds one entry per non-null rule score plus a default entry, then deletes
     * that app's old rows and inserts the new list. Apps absent from the reply keep their rows.
     */
    private void saveScores(Context context, AppIdScoreResponse response) {
        if (response != null) {
            List<AppIdScoreResponse.ScoreMap> scoreMap = response.scoreMap;
            if (scoreMap != null) {
                for (AppIdScoreResponse.ScoreMap aScoreMap : scoreMap) {
                    if (aScoreMap != null) {

                        // 构建评分列表
                        List<ScoreEntry> scores = new ArrayList<>();

                        // 规则评分
                        List<AppIdScoreResponse.RuleScore> ruleScores = aScoreMap.ruleScores;
                        if (ruleScores != null) {
                            for (int j = 0; j < ruleScores.size(); j++) {
                                AppIdScoreResponse.RuleScore ruleScore = ruleScores.get(j);
                                if (ruleScore != null) {
                                    ScoreEntry item = new ScoreEntry();
                                    item.setAppId(aScoreMap.appId);
                                    item.setRule(ruleScore.rule);
                                    item.setScore(ruleScore.score);
                                    item.setHeavy("");
                                    // Earlier rules get higher priority: with 3 rule scores, j =
                                    // 0, 1, 2 give 3, 2, 1, and the default entry below takes 0.
                                    item.setPriority(ruleScores.size() - j);
                                    scores.add(item);
                                }
                            }
                        }

                        // defaultScore
                        {
                            ScoreEntry item = new ScoreEntry();
                            item.setAppId(aScoreMap.appId);
                            // An empty rule parses to no rule list, which TimeRule.matchesAll
                            // treats as a match, so this default entry holds at any time.
                            item.setRule("");
                            item.setScore(aScoreMap.defaultScore);
                            item.setHeavy("");
                            item.setPriority(0);
                            scores.add(item);
                        }

                        // 删除旧的评分数据
                        AppIdScoreUtils.deleteByAppId(context, aScoreMap.appId);

                        // 插入新的评分数据
                        AppIdScoreUtils.insertScores(context, scores);
                    }
                }
            }
        }
    }
}
