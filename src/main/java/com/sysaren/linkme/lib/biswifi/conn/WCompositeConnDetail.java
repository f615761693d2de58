/*
 * Progress snapshot for a connect run over several items, holding size, current position and
 * duration, plus an optional WConnExtra.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

public class WCompositeConnDetail {
    public int size;
    public int current;
    public int duration;
    /**
     * Set from TimeUtils.currentTimeMillis() while the object is being built, because neither
     * constructor takes a time.
     */
    public long time = TimeUtils.currentTimeMillis();
    public WConnExtra extra;

    public WCompositeConnDetail(int size, int current, int duration) {
        // Delegates with a null extra, which toString then prints as "null".
        this(size, current, duration, null);
    }

    public WCompositeConnDetail(int size, int current, int duration, WConnExtra extra) {
        this.size = size;
        this.current = current;
        this.duration = duration;
        this.extra = extra;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("time:").append(time).append(", ");
        builder.append("size:").append(size).append(", ");
        builder.append("current:").append(current).append(", ");
        builder.append("duration:").append(duration).append(", ");
        builder.append("extra:").append(extra);
        return builder.toString();
    }
}
