/*
 * Plain holder for one stored score row. AppIdScoreMgr writes rule, score, priority and an empty
 * heavy value, and reads rule and score back when picking a score.
 */
package com.sysaren.linkme.lib.biswifi.module.score;

public class ScoreEntry {

    private String appId;
    private String rule;
    private double score;
    private String heavy;
    /**
     * Higher for rules listed earlier in the reply; the default entry gets 0.
     */
    private int priority;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public double getScore() {
        return score;
    }

    public void setHeavy(String heavy) {
        this.heavy = heavy;
    }

    public String getHeavy() {
        return heavy;
    }

    public int getPriority() {
        return priority;
    }
}
