/*
 * Wraps a single CompositeConnector. start filters the list down to TestShared items, builds the
 * composite, and calls its init and then its start. pause, stop and destroy clear running and pass
 * the call on to the composite, but only once one has been built. init does nothing here, since
 * the composite is initialised inside start.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.list.WItemList;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one CompositeConnector over only the TestShared items of wifiList, forwarding input,
 * perItemTimeoutMs and both callbacks.
 */
class LuckConnector implements IConnector {

    final String tag = "LuckConnector";
    private Context context;

    private WItemList wifiList;

    private WConnInput input;

    private int perItemTimeoutMs;

    private IConnCallback callback;

    private ICompositeConnCallback compositeCallback;

    private boolean running;

    /**
     * Null until the first start, which is why pause, stop and destroy check it before delegating.
     */
    private CompositeConnector currentConnector;

    LuckConnector(Context context, WItemList wifiList, WConnInput input, int perItemTimeoutMs,
                  IConnCallback callback, ICompositeConnCallback compositeCallback) {
        this.context = context;
        this.wifiList = wifiList;
        this.input = input;
        this.perItemTimeoutMs = perItemTimeoutMs;
        this.callback = callback;
        this.compositeCallback = compositeCallback;
    }

    @Override
    public void init() {
    }

    @Override
    public void start(int connectTimeoutMs) {
        running = true;
        startConnector(connectTimeoutMs);
    }

    @Override
    public void pause() {
        running = false;
        if (currentConnector != null) {
            currentConnector.pause();
        }
    }

    @Override
    public void stop() {
        running = false;
        if (currentConnector != null) {
            currentConnector.stop();
        }
    }

    @Override
    public void destroy() {
        running = false;
        if (currentConnector != null) {
            currentConnector.destroy();
        }
    }

    /**
     * Filters the copy returned by copyItems, keeping list order. A null copy yields an empty list
     * rather than null, so the composite is never built from null.
     */
    private List<WItem> getTestSharedItems() {
        List<WItem> wItems = wifiList.copyItems();
        List<WItem> result = new ArrayList<>();
        if (wItems != null) {
            for (WItem w : wItems) {
                if (w.wifiType == WifiType.TestShared) {
                    result.add(w);
                }
            }
        }
        return result;
    }

    private void startConnector(int connectTimeoutMs) {
        List<WItem> wItems = getTestSharedItems();
        currentConnector = new CompositeConnector(context, wItems, input, perItemTimeoutMs, callback, compositeCallback);
        // Each SSID and BSSID is logged only while WLogger is enabled, and null entries are
        // skipped.
        if (WLogger.isEnabled()) {
            if (wItems != null) {
                for (WItem w : wItems) {
                    if (w != null) {
                        WLogger.debug(tag, "ssid:" + w.ssid + ", bssid:" + w.bssid);
                    }
                }
            }
        }
        // init must come before start, in the same order IConnector lists them.
        currentConnector.init();
        currentConnector.start(connectTimeoutMs);
    }
}
