package com.sysaren.linkme.lib.biswifi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sysaren.linkme.lib.biswifi.network.WifiUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Robolectric as the host's Wi-Fi device: the radio, scan results, and connection changes,
 * each announced as the system would.
 */
public final class WifiDevice {
    private static final int WIFI_NET_ID = 101;

    private WifiDevice() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** WifiUtils keeps the first WifiManager it is given; each test has its own. */
    public static void reset() throws Exception {
        Field cached = WifiUtils.class.getDeclaredField("wifiManager");
        cached.setAccessible(true);
        cached.set(null, wifi());
        wifi().setWifiEnabled(true);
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
}
