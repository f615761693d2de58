package com.chinamobile.app.lib.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 功能：定位服务，取网络定位的经纬度（扫描上报和登录参数用）
 */
public final class LocationService {
    private static Context context;
    private static long minTimeMs = 60 * 1000;

    private final List<LocationListener> listeners = new CopyOnWriteArrayList<LocationListener>();
    private volatile Location location;

    private final android.location.LocationListener updates = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            location = newLocation;
            for (LocationListener listener : listeners) {
                listener.onUpdate();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * 位置更新时回调
     */
    public interface LocationListener {
        void onUpdate();
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * Throws SecurityException without the location permission.
     */
    public void start() {
        manager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs, 0, updates, Looper.getMainLooper());
    }

    public void stop() {
        manager().removeUpdates(updates);
    }

    /**
     * The last update, else the provider's last known location; null when there is none.
     */
    public Location getLocation() {
        Location last = location;
        return last != null ? last : manager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public void addListener(LocationListener listener) {
        listeners.add(listener);
    }

    private static LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
