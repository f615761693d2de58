package com.sysaren.linkme.lib.biswifi.conn;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.list.WItemList;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs one connect at a time: an item's connector, or the smart, luck or composite engine. A new
 * connect releases the one before it.
 */
public class ConnManager {
    private final Context context;
    private IConnector current;
    /**
     * The item the running connect is joining: a single connect's, or the one a smart, luck or
     * list connect reported last.
     */
    private volatile WItem joining;

    public ConnManager(Context context) {
        this.context = context;
    }

    public void smartConnect(WItemList wifiList, int timeout, int gradeMask, int perItemTimeoutMs,
                             Map<String, Integer> ssidWeights, List<String> excludedSsids,
                             IConnCallback callback, ISmartConnCallback smartCallback) {
        run(new SmartConnector(context, wifiList, gradeMask, newInput("smart", "normal"), perItemTimeoutMs,
                ssidWeights, excludedSsids, track(callback), smartCallback), null, timeout);
    }

    public void smartConnectSwitch(WItemList wifiList, int timeout, int gradeMask, int perItemTimeoutMs,
                                      Map<String, Integer> ssidWeights, List<String> excludedSsids,
                                      IConnCallback callback, ISmartConnCallback smartCallback) {
        run(new SmartConnector(context, wifiList, gradeMask, newInput("smart", "switch"), perItemTimeoutMs,
                ssidWeights, excludedSsids, track(callback), smartCallback), null, timeout);
    }

    public void luckConnect(WItemList wifiList, int timeout, int perItemTimeoutMs,
                                 IConnCallback callback, ICompositeConnCallback compositeCallback) {
        run(new LuckConnector(context, wifiList, newInput("luck", "normal"), perItemTimeoutMs, track(callback),
                compositeCallback), null, timeout);
    }

    public void compositeConnectList(List<WItem> items, int timeout, int perItemTimeoutMs,
                                     IConnCallback callback, ICompositeConnCallback compositeCallback) {
        run(new CompositeConnector(context, items, newInput("composite", "normal"), perItemTimeoutMs, track(callback),
                compositeCallback), null, timeout);
    }

    public void connect(WItem item, int timeout, IConnCallback callback) {
        runItem(item, null, null, timeout, callback, false);
    }

    public void connectWithPassword(WItem item, String password, int timeout, IConnCallback callback) {
        runItem(item, null, password, timeout, callback, false);
    }

    public void connectWithCredentials(WItem item, String identity, String password, int timeout,
                                       IConnCallback callback) {
        runItem(item, identity, password, timeout, callback, false);
    }

    /**
     * The three connectLocal* names are the local-connect path: the item is joined as a local
     * network, whatever its type.
     */
    public void connectLocal(WItem item, int timeout, IConnCallback callback) {
        runItem(item, null, null, timeout, callback, true);
    }

    public void connectLocalWithPassword(WItem item, String password, int timeout, IConnCallback callback) {
        runItem(item, null, password, timeout, callback, true);
    }

    public void connectLocalWithCredentials(WItem item, String identity, String password, int timeout,
                                          IConnCallback callback) {
        runItem(item, identity, password, timeout, callback, true);
    }

    /**
     * Disconnects what the running connect joined, when it is joining the item.
     */
    public synchronized void disconnect(WItem item) {
        if (current != null && item != null && item.equals(joining)) {
            current.stop();
        }
    }

    /**
     * Cancels the running connect.
     */
    public synchronized void cancelConnect() {
        if (current != null) {
            current.pause();
        }
    }

    public synchronized void release() {
        if (current != null) {
            current.destroy();
            current = null;
        }
    }

    private void runItem(WItem item, String identity, String password, int timeout, IConnCallback callback,
                         boolean local) {
        // Without a password or identity the connector gets no input: it has none to try.
        WConnInput input = null;
        if (identity != null || password != null) {
            input = newInput("single", local ? "local" : "normal");
            input.identity = identity;
            input.password = password;
        }
        IConnector connector = local ? new LocalConnector(context, item, input, callback)
                : ConnectorFactory.createConnector(context, item, input, callback);
        if (connector == null) {
            WLogger.warn("ConnManager", "connect not support " + item, null);
            return;
        }
        run(connector, item, timeout);
    }

    private synchronized void run(IConnector connector, WItem item, int timeout) {
        release();
        current = connector;
        joining = item;
        connector.init();
        connector.start(timeout);
    }

    private IConnCallback track(final IConnCallback callback) {
        return new IConnCallback() {
            @Override
            public void onConnectStatus(WItem item, WConnDetail detail) {
                joining = item;
                callback.onConnectStatus(item, detail);
            }
        };
    }

    private static WConnInput newInput(String type, String mode) {
        WConnInput input = new WConnInput();
        input.serial = UUID.randomUUID().toString().replace("-", "");
        input.serialType = type;
        input.serialMode = mode;
        return input;
    }
}
