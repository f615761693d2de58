/*
 * Holds one HTML form's action, method and map of input names to values; MobilePointLogin gets it
 * from UrlBuilder.findForm and uses its action and params.
 */
package com.evtatix.wifisdk.connect.operate;

import java.util.Map;

public class FormBean {
    private String action;
    private String method;
    private Map<String, String> params;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Returns the stored map itself, so changes made by callers show up in this bean.
     */
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "FormBean [action=" + action + ", method=" + method + ", params=" + params + "]";
    }
}
