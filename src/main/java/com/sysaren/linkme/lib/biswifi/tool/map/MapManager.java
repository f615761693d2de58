/*
 * Static front for one shared IMap provider. Every call forwards to the provider set by
 * setMapProvider, and does nothing when none is set.
 */
package com.sysaren.linkme.lib.biswifi.tool.map;

public class MapManager {
    private static IMap mapProvider;

    public MapManager() {
    }

    /**
     * With returnDefaultIfNull true, a missing provider or a null location both yield a fresh
     * default WLocation, so getCurrentLocation never returns null.
     */
    public static WLocation getLocation(boolean returnDefaultIfNull) {
        WLocation location = null;
        if(mapProvider != null) {
            location = mapProvider.getLocation();
        }

        if(location == null && returnDefaultIfNull) {
            location = createDefaultLocation();
        }

        return location;
    }

    public static void startMap() {
        if(mapProvider != null) {
            mapProvider.start();
        }
    }

    public static void setMapProvider(IMap provider) {
        mapProvider = provider;
    }

    public static void setLocation(WLocation location) {
        if(mapProvider != null) {
            mapProvider.setLocation(location);
        }
    }

    public static void stopMap() {
        if(mapProvider != null) {
            mapProvider.stop();
        }
    }

    public static WLocation getCurrentLocation() {
        return getLocation(true);
    }

    /**
     * A new object is made on each call, so changes to it never reach the provider.
     */
    private static WLocation createDefaultLocation() {
        return new WLocation();
    }
}
