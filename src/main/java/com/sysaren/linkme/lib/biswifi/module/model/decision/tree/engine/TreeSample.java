package com.sysaren.linkme.lib.biswifi.module.model.decision.tree.engine;

import java.util.Arrays;
import java.util.List;

/**
 * The features of one access point, as the tree reads them: "level", "oui" and "appid".
 */
public class TreeSample {
    static final List<String> FEATURES = Arrays.asList("level", "oui", "appid");

    final String bssid;
    final int level;
    final String appId;
    float ouiScore;

    public TreeSample(String bssid, int level, String appId) {
        this.bssid = bssid;
        this.level = level;
        this.appId = appId;
    }

    public void setOuiScore(float ouiScore) {
        this.ouiScore = ouiScore;
    }

    /**
     * The appid feature is the numeric value of the appId.
     */
    double feature(String name) {
        switch (name) {
            case "level":
                return level;
            case "oui":
                return ouiScore;
            default:
                return Double.parseDouble(appId);
        }
    }
}
