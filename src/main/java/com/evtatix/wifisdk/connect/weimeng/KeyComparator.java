/*
 * Orders keys by String.compareTo, so uppercase letters sort before lowercase and null keys throw.
 */
package com.evtatix.wifisdk.connect.weimeng;

import java.util.Comparator;

/**
 * 用于键的字母排序
 */
class KeyComparator implements Comparator<String> {

    public int compareKeys(String key1,String key2) {
        return key1.compareTo(key2);
    }

    public int compare(String o1, String o2) {
        return compareKeys(o1, o2);
    }
}
