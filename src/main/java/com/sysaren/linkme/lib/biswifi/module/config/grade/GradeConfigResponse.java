/*
 * Server reply whose data maps app ids to grade numbers written as strings, parsed by
 * GradeConfigMgr.
 */
package com.sysaren.linkme.lib.biswifi.module.config.grade;

import com.sysaren.linkme.lib.biswifi.module.http.WResponse;

import java.util.Map;

class GradeConfigResponse extends WResponse {
    public Map<String, String> data;
}
