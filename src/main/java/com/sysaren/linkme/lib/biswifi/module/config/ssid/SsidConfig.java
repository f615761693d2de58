/*
 * Holds one SSID rule read from JSON and decides whether a network name matches it exactly,
 * ignoring case, or by regular expression, as chosen by type.
 */
package com.sysaren.linkme.lib.biswifi.module.config.ssid;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.regex.Pattern;

public class SsidConfig {
    public static final int TYPE_MATCH = 0;
    public static final int TYPE_MATCH_CASE = 1;
    public static final int TYPE_REGEX = 2;

    public static final int WHITE_LIST_UNSUPPORTED = 0;
    public static final int WHITE_LIST_SUPPORTED = 1;

    public String identifier;
    public String ssid;
    public int type;
    public int isSupportWhiteList;
    public String regex;

    @SerializedName(value = "supplierList")
    public List<Supplier> suppliers;

    /**
     * A null target, or a type other than the three constants, yields false.
     */
    public boolean match(String target) {
        if (target == null) {
            return false;
        }

        if (type == TYPE_MATCH) {
            return target.equals(ssid);
        }

        if (type == TYPE_MATCH_CASE) {
            return target.equalsIgnoreCase(ssid);
        }

        if (type == TYPE_REGEX) {
            try {
                Pattern pattern = Pattern.compile(regex);
                // find() accepts a match anywhere in the name, so regex "abc" matches "xabcx"; a
                // null or invalid regex is caught and gives false.
                return pattern.matcher(target).find();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        return false;
    }
}
