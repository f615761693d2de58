/*
 * Tracks the Wi-Fi connection as one shared NetInfo and notifies registered callbacks when it
 * changes. init captures the application context, starts a background handler thread for delayed
 * refreshes, reads the current state and registers a NetworkMonitor listener. start then turns on
 * processing, launches a NetSniffer for the current network and starts the monitor. Wi-Fi state
 * events refresh at once, network state events schedule a refresh 500 ms later on the handler
 * thread, and refresh moves NetInfo between states and restarts the sniffer on a new connection.
 * Sniffer results update the capability and are dispatched only when the published value changes.
 */
package com.sysaren.linkme.lib.biswifi.module.detectnet;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sysaren.linkme.lib.biswifi.network.EmptyNetworkStateListener;
import com.sysaren.linkme.lib.biswifi.network.NetworkMonitor;
import com.sysaren.linkme.lib.biswifi.network.NetworkUtils;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetDetectMgr {
    private static final Object LOCK = new Object();
    private static volatile NetDetectMgr instance;

    private Context appContext;
    private ExtraDetector extraDetector;
    private NetInfo netInfo;
    private NetworkMonitor netWatcher;
    /**
     * A synchronized list; dispatchNetInfo also holds its lock while iterating, because iteration
     * is not covered by the list's own locking.
     */
    private final List<NetDetectCallback> callbacks = Collections.synchronizedList(new ArrayList<NetDetectCallback>());
    private NetSniffer sniffer;
    /**
     * Checked by refresh and onSnifferResult; false until start, and false again after stop or
     * release.
     */
    private boolean running;

    private NetDetectMgr() {
    }

    public static NetDetectMgr getInstance() {
        if (null == instance) {
            synchronized (LOCK) {
                if (null == instance) {
                    instance = new NetDetectMgr();
                }
            }
        }
        return instance;
    }

    /**
     * Any Wi-Fi state change triggers an immediate refresh, which still returns early for an
     * unchanged connection.
     */
    private void handleWifiState(int state) {
        refresh(false);
    }

    /**
     * Deferred by 500 ms and run on the extra_detect thread instead of the caller's thread.
     */
    private void onNetworkChanged(NetworkInfo info) {
        scheduleExtraDetect(500);
    }

    private void dispatchNetInfo(NetInfo netInfo) {
        WLogger.debug("DetectNetMgr", "dispatch net detect netInfo:" + netInfo);
        if (callbacks != null) {
            synchronized (callbacks) {
                for (NetDetectCallback cb : callbacks) {
                    // Callbacks run synchronously on the dispatching thread and receive the live
                    // NetInfo object, not a copy.
                    cb.onNetDetectChange(netInfo);
                }
            }
        }
    }

    private void onWatcherEvent() {
    }

    /**
     * Results are dropped after stop, and when the id no longer matches, so a sniffer started for
     * an earlier network cannot change the current one.
     */
    private synchronized void onSnifferResult(String id, NetCapability r) {
        if (!running) {
            WLogger.debug("DetectNetMgr", "handle sniffer callback ignore, cancel");
            return;
        }

        if (!netInfo.id.equals(id)) {
            WLogger.debug("DetectNetMgr", "handle sniffer callback ignore, network change");
            return;
        }

        NetCapability lastValue = netInfo.publishNetCapability;
        netInfo.updateNetCapability(r);
        // Compares the published value, so a result that updateNetCapability holds back, or one
        // that repeats the last value, triggers no dispatch.
        boolean changed = lastValue != netInfo.publishNetCapability;
        if (changed) {
            dispatchNetInfo(netInfo);
        }
    }

    private void scheduleExtraDetect(int delay) {
        if (this.extraDetector != null) {
            this.extraDetector.scheduleDetect(delay);
        }
    }

    /**
     * Sets the starting state without dispatching; a connected network whose WifiInfo cannot be
     * read is treated as disconnected.
     */
    private void initNetInfo(Context context) {
        netInfo = new NetInfo();

        //wifi enabled?
        if (WifiUtils.isWifiEnabled(context)) {
            netInfo.updateNetState(NetState.Enabled, null);

            //connected?
            if (NetworkUtils.isWifiConnected(context)) {
                WifiInfo info = WifiUtils.getConnectedInfo(context);
                if (info != null) {
                    netInfo.updateNetState(NetState.Connected, info);
                } else {
                    netInfo.updateNetState(NetState.Disconnected, null);
                }
            } else {
                netInfo.updateNetState(NetState.Disconnected, null);
            }
        } else {
            netInfo.updateNetState(NetState.Disabled, null);
        }
    }

    private void initNetWatcher(Context context) {
        netWatcher = new NetworkMonitor(context);

        EmptyNetworkStateListener listener = new EmptyNetworkStateListener() {
            @Override
            public void onWifiStateChanged(int state) {
                handleWifiState(state);
            }

            @Override
            public void onNetworkStateChanged(NetworkInfo netInfo) {
                onNetworkChanged(netInfo);
            }

            @Override
            public void onRssiChanged() {
                onWatcherEvent();
            }
        };

        netWatcher.addListener(listener);
    }

    /**
     * Always stops the previous sniffer first, so at most one runs, and it is bound to the current
     * netInfo.id.
     */
    private synchronized void startSniffer() {
        stopSniffer();

        NetSniffer.ResultListener listener = new NetSniffer.ResultListener() {
            @Override
            public void onResult(String id, NetCapability r) {
                WLogger.debug("DetectNetMgr", "net sniffer " + r);
                onSnifferResult(id, r);
            }
        };

        sniffer = new NetSniffer(netInfo.id, listener);
        WLogger.debug("DetectNetMgr", "net sniffer start");
        sniffer.start();
    }

    private synchronized void stopSniffer() {
        if (sniffer != null) {
            WLogger.debug("DetectNetMgr", "net sniffer stop");
            sniffer.stop();
            sniffer = null;
        }
    }

    private void startExtraDetect() {
        extraDetector = new ExtraDetector();
        extraDetector.start();
    }

    private void stopExtraDetect() {
        if (extraDetector != null) {
            extraDetector.stop();
        }
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
        // The extra detector starts before the watcher is registered, so its handler already
        // exists when the first network event asks for a delayed refresh.
        startExtraDetect();
        initNetInfo(appContext);
        initNetWatcher(appContext);
    }

    /**
     * A null callback, or one already registered, is ignored.
     */
    public void addCallback(NetDetectCallback cb) {
        if (cb != null) {
            if (!callbacks.contains(cb)) {
                callbacks.add(cb);
            }
        }
    }

    public void removeCallback(NetDetectCallback cb) {
        if (cb != null) {
            callbacks.remove(cb);
        }
    }

    /**
     * With ignoreNetId true, the sniffer restarts even when the same network is still connected;
     * with false, that case returns early.
     */
    public synchronized void refresh(boolean ignoreNetId) {
        try {
            if (!running) {
                return;
            }

            // Moves through the states in order, from Disabled to Enabled and then to Connected or
            // Disconnected, dispatching once for each actual change.
            if (WifiUtils.isWifiEnabled(appContext)) {
                if (netInfo.netState == NetState.Disabled) {
                    WLogger.debug("DetectNetMgr", "wifi enabled");
                    netInfo.updateNetState(NetState.Enabled, null);
                    dispatchNetInfo(netInfo);
                }

                if (NetworkUtils.isWifiConnected(appContext)) {
                    WifiInfo wifiInfo = WifiUtils.getConnectedInfo(appContext);

                    if (wifiInfo != null) {
                        // Example: with netId 5 stored as Connected and a WifiInfo netId of 5, a
                        // call with ignoreNetId false returns here.
                        if (!ignoreNetId && netInfo.netId == wifiInfo.getNetworkId() && netInfo.netState == NetState.Connected) {
                            //wifi info has not changed
                            return;
                        }

                        if (netInfo.netId == wifiInfo.getNetworkId() && netInfo.netState == NetState.Connected) {
                            //already connected to this network, only restart the sniffer
                        } else {
                            WLogger.debug("DetectNetMgr", "wifi connected");
                            netInfo.updateNetState(NetState.Connected, wifiInfo);
                            dispatchNetInfo(netInfo);
                        }

                        startSniffer();
                    } else {
                        //已连接WiFi但获取不到连接信息
                        //避免回调过快，暂时延迟做一次补偿
                        WLogger.debug("DetectNetMgr", "wifi conflicted");
                        // State and sniffer stay as they are; the delayed refresh repeats all of
                        // these checks.
                        scheduleExtraDetect(500);
                    }
                } else {
                    if (netInfo.netState != NetState.Disconnected) {
                        WLogger.debug("DetectNetMgr", "wifi disconnected");
                        netInfo.updateNetState(NetState.Disconnected, null);
                        dispatchNetInfo(netInfo);
                    }

                    // Safe to call when no sniffer exists, because stopSniffer checks for null.
                    stopSniffer();
                }
            } else {
                if (netInfo.netState != NetState.Disabled) {
                    WLogger.debug("DetectNetMgr", "wifi disabled");
                    netInfo.updateNetState(NetState.Disabled, null);
                    dispatchNetInfo(netInfo);
                }

                stopSniffer();
            }

        } catch (Exception e) {
            WLogger.warn("DetectNetMgr", "refresh exception", e);
        }
    }

    /**
     * start does not refresh. The sniffer uses whatever netInfo.id init or the last refresh left,
     * and later changes arrive through the watcher.
     */
    public void start() {
        WLogger.debug("DetectNetMgr", "start");
        running = true;
        startSniffer();
        if (netWatcher != null) {
            netWatcher.start();
        }
    }

    public void stop() {
        WLogger.debug("DetectNetMgr", "stop");
        running = false;
        if (netWatcher != null) {
            netWatcher.stop();
        }
        stopSniffer();
    }

    /**
     * Unlike stop, this also drops every callback, quits the handler thread and resets NetInfo;
     * calling init again builds a new detector thread and watcher.
     */
    public void release() {
        WLogger.debug("DetectNetMgr", "release");
        running = false;
        if (callbacks != null) {
            callbacks.clear();
        }
        stopExtraDetect();
        if (netWatcher != null) {
            netWatcher.release();
        }
        stopSniffer();
        if (netInfo != null) {
            netInfo.reset();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public NetInfo getNetInfo() {
        return netInfo;
    }

    /**
     * Runs refreshes on its own HandlerThread. Message 1 means refresh(false), and scheduleDetect
     * does nothing before start.
     */
    private class ExtraDetector {
        private HandlerThread thread;
        private Handler handler;

        void start() {
            thread = new HandlerThread("extra_detect");
            thread.start();

            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    try {
                        if (msg.what == 1) {
                            refresh(false);
                        }
                    } catch (Exception e) {
                        WLogger.warn("ExtraDetect", "handle message exception", e);
                    }
                }
            };
        }

        void scheduleDetect(int delay) {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(1, delay);
            }
        }

        void stop() {
            try {
                if (handler != null) {
                    // Removing all pending messages before quitting drops any refresh still
                    // waiting out its delay.
                    handler.removeCallbacksAndMessages(null);
                }

                if (thread != null) {
                    thread.quit();
                }
            } catch (Exception e) {
                WLogger.warn("ExtraDetect", "release exception", e);
            }
        }
    }

}
