/*
 * Holds a string code and a message. code() parses the code on every call: "602" makes expire()
 * true, "200" makes isOK() true, and null or non-numeric gives 0.
 */
package com.sysaren.linkme.lib.biswifi.module.http;

public class WResponse {
    private String code;
    private String msg;

    public int code() {
        if (code != null) {
            try {
                return Integer.valueOf(code);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public boolean expire() {
        return code() == 602;
    }

    public boolean isOK() {
        return code() == 200;
    }

    public String msg() {
        return msg;
    }
}
