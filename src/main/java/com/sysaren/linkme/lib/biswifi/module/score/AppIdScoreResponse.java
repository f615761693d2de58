/*
 * Gson shape of the score reply: for each app id, a default score and an ordered list of rule
 * texts with scores. List order sets priority in AppIdScoreMgr.
 */
package com.sysaren.linkme.lib.biswifi.module.score;

import com.google.gson.annotations.SerializedName;
import com.sysaren.linkme.lib.biswifi.module.http.WResponse;

import java.util.List;

class AppIdScoreResponse extends WResponse {

    @SerializedName("scoremap")
    List<ScoreMap> scoreMap;

    class ScoreMap {
        String appId;
        double defaultScore;
        List<RuleScore> ruleScores;
    }

    class RuleScore {
        String rule;
        double score;
    }
}
