/*
 * Splits a URL string into scheme, path and query parameters once, at construction, and answers
 * fixed checks on them. A null URL leaves scheme and path null and adds no parameters, so every
 * check returns false and every getter returns null.
 */
package com.sysaren.linkme.lib.biswifi.third.redirect;

import java.util.HashMap;
import java.util.Map;

class UrlParser {
    private String scheme;
    private String path;
    private Map<String, String> params = new HashMap<String, String>();

    UrlParser(String url) {
        if (url != null) {
            parseUrl(url);
        }
    }

    private void parseUrl(String url) {
        int schemaIndex = url.indexOf("://");
        if (schemaIndex != -1) {
            scheme = url.substring(0, schemaIndex);
            url = url.substring(schemaIndex+"://".length());
        } else {
            // Without "://" the scheme is empty, so both scheme checks are false and the whole
            // string is treated as the path.
            scheme = "";
        }

        int questionIndex = url.indexOf("?");
        if (questionIndex != -1) {
            path = url.substring(0, questionIndex);
            url = url.substring(questionIndex+"?".length());
            int anchorIndex = url.indexOf("#");
            if (anchorIndex != -1) {
                url = url.substring(0, anchorIndex);
            }
        } else {
            // With no "?", the path text itself goes through the parameter split below, so a path
            // such as "a=b" also yields the entry a=b.
            int anchorIndex = url.indexOf("#");
            if (anchorIndex != -1) {
                path = url.substring(0, anchorIndex);
                url = url.substring(0, anchorIndex);
            } else {
                path = url;
            }
        }

        String[] ps = url.split("&");
        for (String p : ps) {
            if (p != null && p.length() > 0) {
                String[] kv = p.split("=");
                // Only exact key=value pairs are kept: "a=b=c" and "a=" are dropped, "=b" is
                // dropped for its empty key, and a repeated key keeps its last value.
                if (kv.length == 2) {
                    if (kv[0] != null && kv[0].length() > 0) {
                        params.put(kv[0], kv[1]);
                    }
                }
            }
        }
    }

    /**
     * Keys match case-sensitively, while the fn checks below compare values ignoring case.
     */
    private String getQueryValue(String key) {
        if (key != null && params != null) {
            return params.get(key);
        }
        return null;
    }

    private String getFnName() {
        return getQueryValue("fn");
    }

    boolean isWifiScheme() {
        return scheme != null && "pinganwifi".equalsIgnoreCase(scheme);
    }

    boolean isCallScheme() {
        return scheme != null && "pingancall".equalsIgnoreCase(scheme);
    }

    /**
     * Matches when the path contains the fixed marker anywhere, ignoring case; isLoginFailPath
     * works the same way with its own marker.
     */
    boolean isLoginSuccessPath() {
        return path != null && path.toLowerCase().contains("5b03b544-167b-47f3-8b13-f16a24bf0cee".toLowerCase());
    }

    boolean isLoginFailPath() {
        return path != null && path.toLowerCase().contains("cd03fef5-c6fa-406f-b92c-9fdc13bdc2e6".toLowerCase());
    }

    boolean isGetUipFn() {
        return "getUip".equalsIgnoreCase(getFnName());
    }

    boolean isGetRedirectUrlFn() {
        return "getredirecturl".equalsIgnoreCase(getFnName());
    }

    String getCallback() {
        return getQueryValue("callback");
    }

    String getParam() {
        return getQueryValue("param");
    }
}
