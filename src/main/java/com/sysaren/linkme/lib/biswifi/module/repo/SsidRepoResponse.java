/*
 * Repository reply: pkg carries the packed entry list and keyIndex the key used to re-encrypt
 * passwords.
 */
package com.sysaren.linkme.lib.biswifi.module.repo;

import com.sysaren.linkme.lib.biswifi.module.http.WResponse;

class SsidRepoResponse extends WResponse {


    public DataBean data;

    public class DataBean {

        public String keyIndex;
        public String pkg;
    }
}
