/*
 * One app's grade as stored and returned by GradeConfigUtils; getGradeType maps grade 1 to
 * GRADE_LV1, and maps 0 or any other value, such as 2 or -1, to GRADE_LV0.
 */
package com.sysaren.linkme.lib.biswifi.module.config.grade;

import com.sysaren.linkme.lib.biswifi.entity.GradeType;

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
            return GradeType.GRADE_LV0;
        } else if (grade == 1) {
            return GradeType.GRADE_LV1;
        } else {
            return GradeType.GRADE_LV0;
        }
    }
}
