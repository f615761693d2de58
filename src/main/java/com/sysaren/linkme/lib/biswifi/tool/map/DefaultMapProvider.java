/*
 * IMap that never locates on its own: start and stop do nothing, and getLocation returns whatever
 * setLocation last stored, or null before that.
 */
package com.sysaren.linkme.lib.biswifi.tool.map;

public class DefaultMapProvider implements IMap {
    private WLocation location;

    public DefaultMapProvider() {
    }

    public void start() {
    }

    public void stop() {
    }

    public WLocation getLocation() {
        return this.location;
    }

    public void setLocation(WLocation location) {
        this.location = location;
    }
}
