/*
 * Carries the portal list and template strings, decrypted later, plus the server update time.
 */
package com.sysaren.linkme.lib.biswifi.module.portal;

import com.sysaren.linkme.lib.biswifi.module.http.WResponse;

class GetPortalResponse extends WResponse {
    public String portalInfos;
    public String template;
    public long updateTime;
}
