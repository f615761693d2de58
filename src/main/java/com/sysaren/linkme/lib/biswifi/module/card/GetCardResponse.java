/*
 * Card response whose data holds the encrypted card list string that CardManager decrypts and
 * parses.
 */
package com.sysaren.linkme.lib.biswifi.module.card;

import com.sysaren.linkme.lib.biswifi.module.http.WResponse;

import java.io.Serializable;

class GetCardResponse extends WResponse {
    public DataBean data;

    class DataBean implements Serializable {
        public String cardInfos;
    }
}
