/*
 * Holds an SSID name, a type string and an integer sort key, all set together by the constructor.
 */
package com.chinamobile.app.lib.model;

public class SI {
    public String ssid = null;
    public String stype = null;
    public int sort = 0;

    public SI(String name, String type, int sort) {
        this.ssid = name;
        this.stype = type;
        this.sort = sort;
    }
}
