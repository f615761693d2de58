/*
 * Holds the reply to a share-password lookup: a WResponse whose data carries pwd and keyIndex
 * strings.
 */
package com.sysaren.linkme.lib.biswifi.module.password;

import com.sysaren.linkme.lib.biswifi.module.http.WResponse;

class GetSharePasswordResponse extends WResponse {
    public DataBean data;

    public class DataBean {
        public String pwd;
        public String keyIndex;
    }
}
