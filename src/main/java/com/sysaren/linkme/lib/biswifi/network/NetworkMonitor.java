/*
 * Watches wifi and connectivity changes and passes each one to a shared list of
 * NetworkStateListener objects. Two sources feed it: a broadcast receiver for several WifiManager
 * and ConnectivityManager actions plus screen unlock, and, from Lollipop on, a NetworkCallback for
 * wifi networks that offer internet. Both sources end in the private notify methods, which walk
 * the listener list under its lock. Callers add listeners, call start to register both sources,
 * and call stop or release to unregister them; release also drops every listener before
 * unregistering.
 */
package com.sysaren.linkme.lib.biswifi.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;

import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkMonitor {

    /**
     * Wrapped in a synchronized list because broadcasts and network callbacks can arrive on
     * different threads; each notify method still locks it explicitly, since iterating a
     * synchronized list is not covered by its per-call locking.
     */
    private final List<NetworkStateListener> listeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * Kept so that unregisterReceiver uses the same context that registerReceiver registered with.
     */
    private Context context;
    private ConnectivityManager connectivityManager;
    private BroadcastReceiver receiver;
    /**
     * Set only by registerNetworkCallback and kept after unregistering; stays null below Lollipop.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    public NetworkMonitor(Context context) {
        this.context = context;
        
        // May come back null; every use checks for that, and in that case the network callback is
        // never registered and screen-unlock refreshes send nothing.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void notifyWifiStateChanged(int wifiState) {
        // Callbacks run while the list lock is held, so a listener that adds a new listener from
        // inside its callback changes the list mid-iteration and the iterator then fails.
        synchronized (listeners) {
            for (final NetworkStateListener listener : listeners) {
                listener.onWifiStateChanged(wifiState);
            }
        }
    }

    private void notifyNetworkStateChanged(NetworkInfo networkInfo) {
        synchronized (listeners) {
            for (final NetworkStateListener listener : listeners) {
                listener.onNetworkStateChanged(networkInfo);
            }
        }
    }

    /**
     * Builds one receiver that maps each subscribed action to a notify call and registers it with
     * the stored context; each call replaces the receiver field.
     */
    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                // The general connectivity broadcast covers every network type, so only wifi
                // NetworkInfo is passed on and mobile changes are dropped here.
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (null != parcelableExtra) {
                        NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                        int type = networkInfo.getType();
                        if (type == ConnectivityManager.TYPE_WIFI) {
                            notifyNetworkStateChanged(networkInfo);
                        }
                    }

                } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    // -1 marks an absent extra; since the default passed to getIntExtra is also
                    // -1, a missing value never reaches listeners.
                    int wifiState = -1;
                    if (intent.hasExtra(WifiManager.EXTRA_WIFI_STATE)) {
                        wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                    }
                    if (wifiState != -1) {
                        notifyWifiStateChanged(wifiState);
                    }
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    // This broadcast concerns wifi only, so its NetworkInfo is forwarded without a
                    // type check.
                    Parcelable objExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (objExtra != null) {
                        NetworkInfo networkInfo = (NetworkInfo) objExtra;
                        notifyNetworkStateChanged(networkInfo);
                    }
                } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    notifyScanResults();
                } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                    notifyRssiChanged();
                } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                    int authError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                    // Only the authentication failure code triggers onAuthError; the -1 default
                    // for a missing extra and every other error code are ignored.
                    if (-1 != authError && WifiManager.ERROR_AUTHENTICATING == authError) {
                        WLogger.debug("NetworkMonitor", "SupplicantState ERROR_AUTHENTICATING");
                        notifyAuthError();
                    }
                } else if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)) {
                    // 不处理
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    // 屏幕解锁事件
                    refreshNetworkState();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered without a handler, so onReceive runs on the main thread of the context's
        // process.
        context.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        // Clearing the field makes a second call a no-op for the receiver.
        if (null != receiver) {
            if (null != context) {
                context.unregisterReceiver(receiver);
            }
            receiver = null;
        }
    }

    private void registerNetworkCallback() {
        // Below Lollipop, or without a ConnectivityManager, change tracking relies on the
        // broadcasts alone.
        if (null != connectivityManager && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Does not forward the callback's Network; it re-reads the active network,
                    // which may be mobile or none rather than this wifi network.
                    refreshNetworkState();
                }

                @Override
                public void onLost(Network network) {
                    //网络链接断开
                    refreshNetworkState();
                }
            };
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        }
    }

    private void unregisterNetworkCallback() {
        // Any exception from the manager, such as on a repeated stop with the same kept callback,
        // is logged rather than thrown.
        if (null != connectivityManager && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                WLogger.warn("NetworkMonitor", "unregister network callback exception.", e);
            }
        }
    }

    /**
     * Reports the current active network to every listener; getActiveNetworkInfo returns null when
     * there is no default network, so listeners must accept a null NetworkInfo from this path.
     */
    private void refreshNetworkState() {
        if (null != connectivityManager) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            notifyNetworkStateChanged(networkInfo);
        }
    }

    private void notifyRssiChanged() {
        synchronized (listeners) {
            for (final NetworkStateListener listener : listeners) {
                listener.onRssiChanged();
            }
        }
    }

    private void notifyScanResults() {
        synchronized (listeners) {
            for (final NetworkStateListener listener : listeners) {
                listener.onScanResults();
            }
        }
    }

    private void notifyAuthError() {
        synchronized (listeners) {
            for (final NetworkStateListener listener : listeners) {
                listener.onAuthError();
            }
        }
    }

    /**
     * Events reach only listeners present when they arrive, so add listeners before calling start
     * to miss nothing.
     */
    public void start() {
        registerReceiver();
        registerNetworkCallback();
    }

    /**
     * Null and already-present listeners (by equals) are ignored, so adding the same listener
     * twice still yields one callback per event.
     */
    public void addListener(NetworkStateListener listener) {
        if (null != listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Leaves listeners in place, so a later start resumes delivery to them.
     */
    public void stop() {
        unregisterReceiver();
        unregisterNetworkCallback();
    }

    /**
     * After release, listeners must be added again before a new start delivers anything.
     */
    public void release() {
        if (listeners != null) {
            listeners.clear();
        }

        stop();
    }

}
