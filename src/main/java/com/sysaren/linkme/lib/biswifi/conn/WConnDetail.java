/*
 * Value object for one connection status report, holding an id, a timestamp, a duration, int codes
 * for type, event and error, and an optional WConnExtra.
 */
package com.sysaren.linkme.lib.biswifi.conn;

public class WConnDetail {
    public String id;
    public int type;
    public long time;
    public int duration;
    public int event;
    public int error;
    public WConnExtra extra;

    /**
     * The parameter order differs from the field order: time and duration come before type, event
     * and error, so callers must match positions carefully.
     */
    public WConnDetail(String id, long time, int duration, int type, int event, int error, WConnExtra extra) {
        this.id = id;
        this.time = time;
        this.duration = duration;
        this.type = type;
        this.event = event;
        this.error = error;
        this.extra = extra;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("id:").append(id).append(", ");
        builder.append("time:").append(time).append(", ");
        builder.append("duration:").append(duration).append(", ");
        // The three codes are printed through the WConnType, WConnEvent and WConnError lookups, so
        // an unknown value shows as "NA" rather than as its number.
        builder.append("type:").append(WConnType.getDescription(type)).append(", ");
        builder.append("event:").append(WConnEvent.getDescription(event)).append(", ");
        builder.append("error:").append(WConnError.getDescription(error)).append(", ");
        builder.append("extra:").append(extra);
        return builder.toString();
    }
}
