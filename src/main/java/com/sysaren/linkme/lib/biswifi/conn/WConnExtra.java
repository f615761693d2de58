/*
 * Optional extra payload for connection details, with serial-related strings, a group, a numeric
 * code and message, and a free array of extra strings.
 */
package com.sysaren.linkme.lib.biswifi.conn;

public class WConnExtra {
    public String serial;
    public String serialType;
    public String serialDecision;
    public String serialMode;
    public String group;
    public int code;
    public String message;
    public String[] extraString;

    /**
     * Fields are joined with "|" and null fields print as "null"; serialMode comes before
     * serialDecision, unlike the declaration order, and extraString entries are appended without
     * labels after message, e.g. "...|message:m|a|b" for {"a","b"}.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("serial:").append(serial).append("|");
        builder.append("serialType:").append(serialType).append("|");
        builder.append("serialMode:").append(serialMode).append("|");
        builder.append("serialDecision:").append(serialDecision).append("|");
        builder.append("group:").append(group).append("|");
        builder.append("code:").append(code).append("|");
        builder.append("message:").append(message);
        if (extraString != null) {
            for (String item : extraString) {
                builder.append("|").append(item);
            }
        }
        return builder.toString();
    }
}
