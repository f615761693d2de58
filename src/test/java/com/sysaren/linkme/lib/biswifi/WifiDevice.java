package com.sysaren.linkme.lib.biswifi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import com.sysaren.linkme.lib.biswifi.network.WifiUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Robolectric as the host's Wi-Fi device: the radio, scan results, and connection changes,
 * each announced as the system would.
 */
public final class WifiDevice {
    private static final int WIFI_NET_ID = 101;
    private static Pair<Integer, Boolean> answered;

    private WifiDevice() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * WifiUtils keeps the first WifiManager it is given; each test has its own. The device starts
     * with Wi-Fi on and no network (Robolectric's default is a connected mobile network).
     */
    public static void reset() throws Exception {
        Field cached = WifiUtils.class.getDeclaredField("wifiManager");
        cached.setAccessible(true);
        cached.set(null, wifi());
        answered = null;
        wifi().setWifiEnabled(true);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    public static ScanResult ap(String ssid, String bssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        result.frequency = 2412;
        return result;
    }

    public static void scan(ScanResult... results) {
        shadowOf(wifi()).setScanResults(Arrays.asList(results));
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    public static void connect(String ssid, String bssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
        shadowOf(wifi()).setConnectionInfo(info);
        announce(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
    }

    /**
     * The saved network the library asked to join, once; null when no join is pending. Robolectric
     * records a connect by network id as a connection with no SSID, an enableNetwork as the last
     * enabled network.
     */
    public static WifiConfiguration joinRequested() {
        int id = -1;
        Pair<Integer, Boolean> enabled = shadowOf(wifi()).getLastEnabledNetwork();
        if (enabled != null && enabled != answered) {
            answered = enabled;
            id = enabled.first;
        }
        WifiInfo info = wifi().getConnectionInfo();
        String named = WifiUtils.stripQuotes(info.getSSID());
        if (info.getNetworkId() != -1 && (named == null || named.isEmpty() || !WifiUtils.isValidSsid(named))) {
            id = info.getNetworkId();
            shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
        }
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            if (config.networkId == id) {
                return config;
            }
        }
        return null;
    }

    /**
     * Answers the join the library asked for, as the device would: joins that saved network with
     * the BSSID and returns its SSID; null when no join is pending.
     */
    public static String answerJoin(String bssid) throws Exception {
        WifiConfiguration config = joinRequested();
        if (config == null) {
            return null;
        }
        connect(WifiUtils.stripQuotes(config.SSID), bssid);
        return WifiUtils.stripQuotes(config.SSID);
    }

    /**
     * Runs the main looper (paused under Robolectric) in step with the real clock until the
     * condition holds; fails after 15 s.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 15 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Tells the network callbacks registered so far that the Wi-Fi network is available, as the
     * system does for a matching network. One registering meanwhile (on another thread) is told at
     * the next call.
     */
    public static void announceNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        List<ConnectivityManager.NetworkCallback> callbacks;
        try {
            callbacks = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        } catch (ConcurrentModificationException e) {
            return;
        }
        for (ConnectivityManager.NetworkCallback callback : callbacks) {
            callback.onAvailable(ShadowNetwork.newInstance(WIFI_NET_ID));
        }
    }

    public static void disconnect() {
        shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
        announce(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
    }

    private static void announce(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(WIFI_NET_ID);
        shadowOf(cm).addNetwork(network, networkInfo);
        shadowOf(cm).setActiveNetworkInfo(networkInfo);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
    }

    /**
     * The device's name lookup on its Wi-Fi network, for connections bound to it: the JVM lacks
     * Android's per-network lookup that Robolectric's Network calls. Use with
     * {@code @Config(shadows = WifiDevice.NetworkDns.class)}.
     */
    @Implements(Network.class)
    public static class NetworkDns extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }
}
