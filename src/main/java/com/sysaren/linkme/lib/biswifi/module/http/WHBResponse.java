/*
 * Reads a result code and message from the header map. code() parses the "code" entry; a missing
 * header, a missing entry or a non-numeric value gives 0, so isOK() and expire() are both false.
 */
package com.sysaren.linkme.lib.biswifi.module.http;

import java.util.Map;

public class WHBResponse {
    public Map<String, Object> header;

    public int code() {
        if (header != null) {
            // The entry must be a String; the cast sits outside the try below.
            String code = (String) header.get("code");
            if (code != null) {
                try {
                    return Integer.valueOf(code);
                } catch (Exception e){
                    e.printStackTrace();
                }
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
        return header != null ? (String) header.get("msg") : null;
    }
}
