/*
 * Pairs a name string with a value string, both assigned by the constructor.
 */
package com.chinamobile.app.lib.model;

public class SP {
    public String pname;
    public String pvalue;

    public SP(String name, String value) {
        this.pname = name;
        this.pvalue = value;
    }
}
