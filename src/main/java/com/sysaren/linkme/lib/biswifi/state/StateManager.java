/*
 * Keeps one mutable States record per Wi-Fi SSID and tells registered IStateListener objects when
 * a record changes. Two paths feed it: system Wi-Fi connect broadcasts from NetworkMonitor reach
 * uptWifiConnected, and callers report connect and disconnect progress through updateConnState.
 * Both paths fetch records through getOrCreateStates, which guards map access with lock, and both
 * end in notifyStateChange. The map and listener list are shared by these paths and by whatever
 * threads call the public methods. clear drops listeners and records and releases the monitor.
 */
package com.sysaren.linkme.lib.biswifi.state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sysaren.linkme.lib.biswifi.conn.WConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnError;
import com.sysaren.linkme.lib.biswifi.conn.WConnEvent;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.list.WItemList;
import com.sysaren.linkme.lib.biswifi.network.EmptyNetworkStateListener;
import com.sysaren.linkme.lib.biswifi.network.NetworkMonitor;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 状态管理
 */
public class StateManager {
    /**
     * 状态锁
     */
    private final Object lock = new Object();
    /**
     * notifyStateChange iterates while holding this list's own monitor, so add and remove calls
     * from other threads wait until a notification pass ends.
     */
    private final List<IStateListener> listeners = Collections.synchronizedList(new ArrayList<IStateListener>());

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private WItemList itemStore;
    private NetworkMonitor networkMonitor;

    /**
     * 当前ssid,状态值
     */
    private Map<String, States> statesBySsid;

    /**
     * The monitor is started only after its listener is attached and the map exists, so a
     * broadcast that arrives at once finds both ready.
     */
    public StateManager(Context context, WItemList itemStore) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context
                .CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.itemStore = itemStore;

        // Lookup, insertion and iteration are guarded by lock; see getOrCreateStates.
        statesBySsid = new HashMap<String, States>();
        networkMonitor = new NetworkMonitor(context);
        networkMonitor.addListener(new EmptyNetworkStateListener() {

            @Override
            public void onAuthError() {
                super.onAuthError();
            }

            @Override
            public void onNetworkStateChanged(NetworkInfo info) {
                super.onNetworkStateChanged(info);
                // Only a Wi-Fi network reaching CONNECTED triggers an update; other network types,
                // other states and a null info are ignored.
                if (null != info
                        && ConnectivityManager.TYPE_WIFI == info.getType()
                        && NetworkInfo.State.CONNECTED == info.getState()) {
                    uptWifiConnected();
                }
            }
        });
        networkMonitor.start();
    }

    /**
     * Lookup and insertion run under lock, so two callers for the same ssid get one shared
     * States. Returns null for an unknown ssid when createIfEmpty is false.
     */
    private States getOrCreateStates(String ssid, boolean createIfEmpty) {
        synchronized (lock) {
            States states = statesBySsid.get(ssid);
            if (null == states && createIfEmpty) {
                states = new States();
                statesBySsid.put(ssid, states);
            }
            return states;
        }
    }

    /**
     * 获取wifi状态
     */
    public States getStates(String ssid) {
        // Returns the live shared record, not a copy, so later updates show through it; an SSID
        // that has never been tracked gives null rather than a new record.
        return getOrCreateStates(ssid, false);
    }

    /**
     * 通知state更改
     */
    private void notifyStateChange(WItem item, States states) {
        WLogger.debug("WState",
                "state change, ssid:" + (null == item ? "" : item.ssid) + ", states:" + states);
        // A null item is logged but not delivered. Listeners run on the calling thread while the
        // list's monitor is held.
        if (null != item && null != listeners) {
            synchronized (listeners) {
                for (IStateListener listener : listeners) {
                    listener.onStateChange(item, states);
                }
            }
        }
    }

    /**
     * 通过ssid查找WItem
     */
    private WItem findItem(String ssid) {
        return itemStore.findBySsid(ssid);
    }

    /**
     * 网络变更
     */
    private void uptWifiConnected() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Without connection info there is no SSID to match, so nothing changes and no listener is
        // told.
        if (null == wifiInfo) {
            return;
        }
        String connSsid = WifiUtils.stripQuotes(wifiInfo.getSSID());
        // 更新状态
        synchronized (lock) {
            // Every other tracked SSID is marked DISCONNECTED. A finished connect result
            // (CONNECTED or CONNECT_FAIL) is reset to UNKNOWN and its detail dropped, while
            // in-progress and disconnect states are kept. Example: with A CONNECTED and B
            // CONNECTING, joining C leaves A as DISCONNECTED/UNKNOWN with no detail and B as
            // DISCONNECTED/CONNECTING, and neither A nor B is notified.
            for (Map.Entry<String, States> entry : statesBySsid.entrySet()) {
                if (!entry.getKey().equals(connSsid)) {
                    entry.getValue().wifiState = States.WifiState.DISCONNECTED;
                    if (States.ConnState.CONNECTED == entry.getValue().connState
                            || States.ConnState.CONNECT_FAIL == entry.getValue().connState) {
                        entry.getValue().connState = States.ConnState.UNKNOWN;
                        entry.getValue().connDetail = null;
                    }
                }
            }
        }
        // 通知状态
        States states = getOrCreateStates(connSsid, true);
        states.wifiState = States.WifiState.CONNECTED;
        // Listeners hear of the join only when no connect progress is recorded for this SSID; once
        // updateConnState has set a state, that path does the notifying. In the example above, C
        // was just created with UNKNOWN, so it is notified.
        if (States.ConnState.UNKNOWN == states.connState) {
            WItem item = findItem(connSsid);
            if (null == item) {
                // An SSID unknown to itemStore is still reported, through a throwaway WItem built
                // from the SSID and BSSID.
                item = new WItem(connSsid, wifiInfo.getBSSID());
            }
            notifyStateChange(item, states);
        }
    }

    /**
     * 更新连接状态
     */
    public void updateConnState(WItem item, WConnDetail detail) {
        // 更新
        States states = getOrCreateStates(item.ssid, true);
        // Within each branch an unrecoverable error (WConnError.isUnContinuable) wins, then a
        // FINISH event with ERROR_OK counts as success, and anything else counts as in progress.
        // item and detail must be non-null, since both are dereferenced.
        if (WConnEvent.ConnectEvent.isValid(detail.event)) {
            if (WConnError.isUnContinuable(detail.error)) {
                // 连接 - 失败
                states.connState = States.ConnState.CONNECT_FAIL;
                states.connDetail = detail;
            } else if (WConnEvent.ConnectEvent.CONNECT_FINISH == detail.event && WConnError.ERROR_OK == detail.error) {
                // 连接 - 成功
                states.connState = States.ConnState.CONNECTED;
                states.connDetail = detail;
            } else {
                // 连接 - 进行中
                states.connState = States.ConnState.CONNECTING;
                states.connDetail = detail;
            }
        } else if (WConnEvent.DisconnectEvent.isValid(detail.event)) {
            if (WConnError.isUnContinuable(detail.error)) {
                // 断连 - 失败
                states.connState = States.ConnState.DISCONNECT_FAIL;
                states.connDetail = detail;
            } else if (WConnEvent.DisconnectEvent.DISCONNECT_FINISH == detail.event && WConnError.ERROR_OK == detail.error) {
                // 断连 - 成功
                states.connState = States.ConnState.DISCONNECTED;
                states.connDetail = detail;
            } else {
                // 断连 - 进行中
                states.connState = States.ConnState.DISCONNECTING;
                states.connDetail = detail;
            }
        }
        // 通知
        notifyStateChange(item, states);
    }

    /**
     * 清除状态
     */
    public void clear() {
        if (null != listeners) {
            listeners.clear();
        }
        if (null != networkMonitor) {
            // The monitor was started in the constructor, and this is the matching release.
            networkMonitor.release();
        }
        if (null != statesBySsid) {
            statesBySsid.clear();
        }
    }

    /**
     * 绑定观察者
     */
    public void addListener(IStateListener listener) {
        // Null is ignored and a listener already present by equals is not added again, so each one
        // is called once per change.
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 解绑观察者
     */
    public void removeListener(IStateListener listener) {
        if (null != listener) {
            listeners.remove(listener);
        }
    }
}
