/*
 * Builds the POST request for the SSID rule set, sending a source app id, a terminal type and the
 * last update timestamp as fields to the URL from WEnv.
 */
package com.sysaren.linkme.lib.biswifi.module.config.ssid;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.module.http.HttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;

class SsidConfigRequest extends HttpRequest<SsidConfigResponse> {

    public String sourceAppid = "LINKME";
    public String supportTerminalType = "1";
    public long updatedTimestamp;

    public SsidConfigRequest(IRequestCallBack<SsidConfigResponse> cb) {
        super(SsidConfigResponse.class, cb);
    }

    @Override
    protected void buildReqHeaderAndParams() {
        super.buildReqHeaderAndParams();

        addField("sourceAppid", sourceAppid);
        addField("supportTerminalType", supportTerminalType);
        // A zero or negative timestamp is sent as an empty field instead of its digits.
        if (updatedTimestamp <= 0) {
            addField("updatedTimestamp", "");
        } else {
            addField("updatedTimestamp", String.valueOf(updatedTimestamp));
        }
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return WEnv.urlOfSsidConfig();
    }
}
