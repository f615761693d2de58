/*
 * Body of the check-AP reply: a key used to re-encrypt passwords, plus one entry per checked SSID.
 */
package com.sysaren.linkme.lib.biswifi.module.checkap;

import com.google.gson.annotations.SerializedName;
import com.sysaren.linkme.lib.biswifi.module.http.WResponse;

import java.util.List;

public class CheckApResponse extends WResponse {

    /**
     * The manager passes this to SecureUtils.reencryptDes3 for every non-empty pwd.
     */
    public String keyIndex;

    public List<CheckAp> ssids;

    public class CheckAp {
        public String id;
        public String shopid;
        public String pwd;
        public String key;
        public String bssid;
        public String ssid;
        public String userid;
        public String operatorsid;

        public int connCount;
        public String shopName;
        public boolean isPwdCorrect;
        public String apNum;

        /**
         * Gson maps the JSON name "score" onto this field.
         */
        @SerializedName("score")
        public double gbdScore;

        @SerializedName("isHeavy")
        public String gbdHeavy;

        @SerializedName("extraInfo")
        public String gbdExtra;
    }

}
