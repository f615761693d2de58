package com.sysaren.linkme.lib.biswifi.module.config.grade;

public class GradeConfig {
    private String appId;
    private int grade;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public int getGradeType() {
        if (grade == 0) {
            return 1;
        } else if (grade == 1) {
            return 2;
        } else {
            return 1;
        }
    }
}
