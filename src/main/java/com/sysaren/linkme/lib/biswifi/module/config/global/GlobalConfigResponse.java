/*
 * Server reply whose data field holds the encrypted config text that GlobalConfigMgr decrypts and
 * parses.
 */
package com.sysaren.linkme.lib.biswifi.module.config.global;

import com.sysaren.linkme.lib.biswifi.module.http.WResponse;

class GlobalConfigResponse extends WResponse {
    public String data;
}
