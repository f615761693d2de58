package com.sysaren.linkme.lib.biswifi.module.score;

public class ScoreEntry {

    private String appId;
    private String rule;
    private double score;
    private String time;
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

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public int getPriority() {
        return priority;
    }
}
