/*
 * Keeps one process-wide Wi-Fi helper that turns Wi-Fi on, scans, joins either of two fixed open
 * SSIDs and reports link state, speed and signal level to registered listeners. init must run
 * before getInstance returns anything but null, and StartScan or ConnectCTW registers the
 * broadcast receiver that StopScan removes. Each scan result list handed to connectFromScanResults
 * is searched for a target SSID; if none is found and scanning is still set, another scan is
 * requested, so the chain keeps going until StopScan clears the flag. Platform callbacks arrive in
 * the handle methods, which update wifiState and then notify the listeners.
 */
package com.nordetra.api.ctwifi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class WifiUtil {

    /**
     * Set once by init and never cleared; getInstance returns null until then.
     */
    private static WifiUtil instance = null;
    private IntentFilter intentFilter;
    private Context context;
    private BroadcastReceiver receiver;
    private WifiManager wifiManager;
    /**
     * Set by requestScan and cleared only by StopScan; connectFromScanResults reads it to decide
     * whether to scan again.
     */
    private boolean scanning;
    /**
     * Notified in list order; the same listener added twice is called twice.
     */
    private List<IWifiListener> listeners = new ArrayList<IWifiListener>();

    private WifiUtil(Context ctx) {
        // The receiver is given this instance; the intentFilter it is registered with is built at
        // the end of the constructor.
        receiver = new WifiEventReceiver(this);
        scanning = false;
        wifiState = WifiState.disconnected;
        // Only the application context is kept, so the singleton does not hold on to the caller's
        // context.
        context = ctx.getApplicationContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        initIntentFilter();
    }

    public enum WifiState {
        obtainIp, disconnected, connected, auth, scan, disable
    }

    private WifiState wifiState;

    public WifiState getWifiState() {
        return wifiState;
    }

    /**
     * Returns null for EAP networks, since getSecurityType yields 3 and falls to the default
     * branch; password must be non-null for WEP and PSK networks because its length is read.
     */
    WifiConfiguration createConfiguration(ScanResult scanResult, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = convertToQuotedString(scanResult.SSID);

        switch (getSecurityType(scanResult)) {
            case 0:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case 1:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                // An empty password leaves wepKeys unset, so the network is added with no key.
                if (password.length() != 0) {
                    int length = password.length();
                    // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                    if ((length == 10 || length == 26 || length == 58)
                            && password.matches("[0-9A-Fa-f]*")) {
                        config.wepKeys[0] = password;
                    } else {
                        config.wepKeys[0] = '"' + password + '"';
                    }
                }
                break;
            case 2:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                if (password.length() != 0) {
                    String pw = password;
                    // Exactly 64 hex digits is passed as a raw PSK; any other string is quoted so
                    // the platform treats it as a passphrase.
                    if (pw.matches("[0-9A-Fa-f]{64}")) {
                        config.preSharedKey = pw;
                    } else {
                        config.preSharedKey = '"' + pw + '"';
                    }
                }
                break;
            default:
                return null;
        }
        return config;
    }

    /**
     * Checks WEP before PSK before EAP, so the first match wins; "[WPA2-PSK-CCMP][ESS]" gives 2,
     * and a string with none of the three gives 0 (open).
     */
    private int getSecurityType(ScanResult scanResult) {
        int type = 0;
        if (scanResult.capabilities.contains("WEP")) {
            type = 1;
        } else if (scanResult.capabilities.contains("PSK")) {
            type = 2;
        } else if (scanResult.capabilities.contains("EAP")) {
            type = 3;
        }
        return type;
    }

    private static String intToIp(int i) {
        StringBuffer buf = new StringBuffer(16);
        buf.append(Long.toString(i & 0xFF)).append(".");
        buf.append(Long.toString((i & 0xFFFF) >> 8)).append(".");
        buf.append(Long.toString((i & 0xFFFFFF) >> 16)).append(".");
        buf.append(Long.toString((i >> 24) & 0xFF));
        return new String(buf);
    }

    private void initIntentFilter() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Joins the first result whose SSID, with quotes stripped, is one of the two targets, passing
     * an empty password, and returns without rescanning.
     */
    void connectFromScanResults(List<ScanResult> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        for (ScanResult scanResult : list) {
            if ("ChinaNet".equals(replaceApSSID(scanResult.SSID))
                    || "AIRPORT-WiFi-FREE".equals(replaceApSSID(scanResult.SSID))) {
                connectToNetwork(scanResult, "", false);
                return;
            }
        }
        if (scanning) {
            requestScan();
        }
    }

    /**
     * A true (logged-in) event reaches listeners only while wifiState is connected; false always
     * goes through.
     */
    private void notifyStateChange(boolean isLogin) {
        if (isLogin && wifiState != WifiState.connected) {
            return;
        }
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                IWifiListener listener = listeners.get(i);
                listener.onStateChange(isLogin);
                // If a listener removed itself during its callback, the next one has shifted into
                // slot i; stepping back keeps it from being skipped, e.g. with [A, B] and A
                // removing itself, i goes back to 0 and B is called next.
                if (!listeners.contains(listener)) {
                    i--;
                }
            }
        }
    }

    /**
     * Returns true when already on the network or once enableNetwork has been asked. It does not
     * mean the link is up. The state is set to auth only when a new connection is requested.
     */
    private boolean connectToNetwork(ScanResult scanResult, String psw, boolean checkExits) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null || !wifiManager.isWifiEnabled()) {
            return false;
        }
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // Counts as already joined when a network is active and the BSSID matches, or, when the
        // scan result has no BSSID, when the quote-stripped SSIDs match.
        if ((connectionInfo.getNetworkId() != -1)
                && (scanResult.BSSID != null && scanResult.BSSID.equals(connectionInfo.getBSSID())
                || scanResult.BSSID == null && scanResult.SSID != null
                && replaceApSSID(scanResult.SSID).equals(
                replaceApSSID(connectionInfo.getSSID())))) {
            return true;
        } else {
            // Set before the join is attempted, so it stays auth even if no configuration can be
            // built and false is returned.
            wifiState = WifiState.auth;
            WifiConfiguration config = null;
            // A saved profile with the same quote-stripped SSID is reused as it is, without
            // applying psw.
            for (WifiConfiguration c : configuredNetworks) {
                if (replaceApSSID(scanResult.SSID).equals(replaceApSSID(c.SSID))) {
                    config = c;
                    break;
                }
            }
            if (config == null) {
                config = createConfiguration(scanResult, psw);
                if (config == null) {
                    return false;
                }
                config.networkId = wifiManager.addNetwork(config);
            }
            // The true argument asks the platform to disable other saved networks so this one is
            // tried.
            wifiManager.enableNetwork(config.networkId, true);

            return true;
        }
    }

    private boolean isChinaNetSsid(String ssid) {
        return "ChinaNet".equals(replaceApSSID(ssid))
                || "AIRPORT-WiFi-FREE".equals(replaceApSSID(ssid));
    }

    private void registerReceiver() {
        try {
            context.registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            NordetraLog.error("NORDETRA", "unregisterReceiver", e);
        }
    }

    private void notifyRssi(int rssi) {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                IWifiListener listener = listeners.get(i);
                listener.OnSetRSSI(rssi);
            }
        }
    }

    private void unregisterReceiver() {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            NordetraLog.error("NORDETRA", "unregisterReceiver", e);
        }
    }

    private void notifyLinkSpeed(int LinkSpeed) {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                IWifiListener listener = listeners.get(i);
                listener.OnLinkSpeed(LinkSpeed);
            }
        }
    }

    public static String convertToQuotedString(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }

        final int lastPos = string.length() - 1;
        // A string already wrapped in double quotes is returned unchanged, so quoting twice never
        // nests quotes; "Home" becomes "\"Home\"".
        if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
            return string;
        }

        return "\"" + string + "\"";
    }

    private void notifyWifiDisabled() {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                IWifiListener listener = listeners.get(i);
                listener.onWifiDisable();
                if (!listeners.contains(listener)) {
                    i--;
                }
            }
        }
    }

    /**
     * Only WIFI_STATE_DISABLED changes state and tells listeners; enabling and transitional states
     * are ignored here.
     */
    final void handleWifiStateChange(int state) {
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLED:
                wifiState = WifiState.disable;
                notifyWifiDisabled();
                break;

            default:
                break;
        }
    }

    /**
     * Results come back later through SCAN_RESULTS_AVAILABLE_ACTION, which the receiver is
     * registered for.
     */
    private void requestScan() {
        scanning = true;
        wifiManager.startScan();
    }

    final List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    /**
     * Reports a login only when the current SSID is a target, then link speed and a signal level
     * of 0 to 3; any other SSID or no connection info reports false and nothing else.
     */
    private void updateConnectionInfo() {
        WifiInfo wi = wifiManager.getConnectionInfo();
        if (wi == null) {
            notifyStateChange(false);
            return;
        }

        String ssid = wi.getSSID();
        if (TextUtils.isEmpty(ssid)
                || !"ChinaNet".equals(replaceApSSID(ssid))
                && !"AIRPORT-WiFi-FREE".equals(replaceApSSID(ssid))) {
            notifyStateChange(false);
            return;
        }
        notifyStateChange(true);
        int LinkSpeed = wi.getLinkSpeed();
        notifyLinkSpeed(LinkSpeed);
        int level = WifiManager.calculateSignalLevel(wi.getRssi(), 4);
        notifyRssi(level);
    }

    public static WifiUtil getInstance() {
        return instance;
    }

    public static boolean hasReadPhoneStatePermission(Context cxt) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || cxt.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWritePermission(Context cxt) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || cxt.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new WifiUtil(context);
        }
        NordetraLog.debug("NORDETRA", "-----Wifi SDK Version=1.7.2-----");
    }

    /**
     * Removes every double quote, since the platform reports SSIDs of configured and connected
     * networks wrapped in quotes; null or empty input is returned as is.
     */
    protected static String replaceApSSID(String str) {
        if (!android.text.TextUtils.isEmpty(str)) {
            return str.replace("\"", "");
        } else {
            return str;
        }
    }

    /**
     * Registers the receiver, then tries up to five times to turn Wi-Fi on; the first accepted
     * request is followed by a 1.5 second pause, and if all five are refused it returns without
     * scanning. Any exception is swallowed.
     */
    public void ConnectCTW() {
        try {
            registerReceiver();
            int retry = 5;
            while (!wifiManager.isWifiEnabled() && retry > 0) {
                retry--;
                if (wifiManager.setWifiEnabled(true)) {
                    try {
                        Thread.sleep(1500L);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    break;
                }
                if (retry == 0) {
                    return;
                }
            }
            updateConnectionInfo();
            requestScan();
        } catch (Exception e) {
        }
    }

    /**
     * Does the same steps as ConnectCTW: receiver registration, up to five enable attempts, a
     * connection-info report and a scan request.
     */
    public void StartScan() {
        try {
            registerReceiver();
            int retry = 5;
            while (!wifiManager.isWifiEnabled() && retry > 0) {
                retry--;
                if (wifiManager.setWifiEnabled(true)) {
                    try {
                        Thread.sleep(1500L);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    break;
                }
                if (retry == 0) {
                    return;
                }
            }
            updateConnectionInfo();
            requestScan();
        } catch (Exception e) {
        }
    }

    /**
     * Clearing the flag first stops connectFromScanResults from requesting another scan.
     */
    public void StopScan() {
        scanning = false;
        unregisterReceiver();
    }

    public void addListener(IWifiListener listener) {
        listeners.add(listener);
    }

    public void enableWifi(boolean enabled) {
        try {
            if (wifiManager != null) {
                wifiManager.setWifiEnabled(enabled);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first DHCP DNS server as a dotted string, or null when the manager is missing or
     * the lookup throws.
     */
    public String getDNSServer() {
        String dns1Addr = null;
        try {
            if (wifiManager != null) {
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                dns1Addr = intToIp(dhcpInfo.dns1);
            }
        } catch (Exception e) {
        }
        return dns1Addr;
    }

    /**
     * Returns the first non-loopback address of whichever interface is listed first, which may be
     * IPv6 or not the Wi-Fi interface; null when none is found or the lookup throws.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            NordetraLog.error("NORDETRA", "IP ", ex);
        }
        return null;
    }

    /**
     * Maps the platform's detailed state to WifiState; states not listed leave wifiState
     * unchanged.
     */
    protected void handleNetworkStateChanged(NetworkInfo networkInfo, String BSSID) {
        if (networkInfo == null)
            return;
        NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
        switch (detailedState) {
            default:
                break;

            // Tells listeners about the logout each time a DISCONNECTED state arrives.
            case DISCONNECTED:
                wifiState = WifiState.disconnected;
                notifyStateChange(false);
                break;

            case SCANNING:
                wifiState = WifiState.scan;
                break;

            case AUTHENTICATING:
                wifiState = WifiState.auth;
                break;

            case OBTAINING_IPADDR:
                wifiState = WifiState.obtainIp;
                break;

            // Only the change into connected refreshes connection info, so repeated CONNECTED
            // broadcasts do not notify listeners again.
            case CONNECTED:
                if (wifiState != WifiState.connected) {
                    wifiState = WifiState.connected;
                    updateConnectionInfo();
                }
                break;
        }
    }

    /**
     * Listeners get a level of 0 to 3 while on a target SSID and -1 otherwise.
     */
    protected void handleSignalChanged(int rssi) {
        if (isConnectChinaNet()) {
            int level = WifiManager.calculateSignalLevel(rssi, 4);
            notifyRssi(level);
        } else {
            notifyRssi(-1);
        }
    }

    /**
     * Any exception from the connection lookup is treated as not connected.
     */
    public boolean isConnectChinaNet() {
        try {
            WifiInfo wi = wifiManager.getConnectionInfo();
            if (wi != null) {
                String ssid = wi.getSSID();
                if (isChinaNetSsid(ssid)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Looks only at the last stored scan results and does not start a new scan.
     */
    public boolean isHaveCTWifi() {
        if (wifiManager != null) {
            List<ScanResult> list = wifiManager.getScanResults();
            for (int i = 0; i < list.size(); i++) {
                ScanResult r = list.get(i);
                if (r != null && isChinaNetSsid(r.SSID)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isWifiEnabled() {
        if (wifiManager != null) {
            return wifiManager.isWifiEnabled();
        }
        return false;
    }

    /**
     * Removes the first occurrence only; a listener added twice stays registered once.
     */
    public void removeListener(IWifiListener listener) {
        try {
            if (listeners.size() > 0) {
                listeners.remove(listener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike updateConnectionInfo, gives a 0 to 3 level for any network with a non-empty SSID, not
     * only the targets; -1 when there is no connection info or the SSID is empty.
     */
    public int rssivalue() {
        int level = -1;
        WifiInfo wi = wifiManager.getConnectionInfo();
        if (wi == null) {
            return level;
        }

        String ssid = wi.getSSID();
        if (TextUtils.isEmpty(replaceApSSID(ssid))) {
            return level;
        }
        level = WifiManager.calculateSignalLevel(wi.getRssi(), 4);
        return level;
    }

    /**
     * Callbacks run on whatever thread calls the notify methods, and a listener may remove itself
     * during onStateChange or onWifiDisable.
     */
    public interface IWifiListener {
        public abstract void OnLinkSpeed(int LinkSpeed);

        public abstract void OnSetRSSI(int rssi);

        public abstract void onObtainIp();

        public abstract void onStateChange(boolean isLogin);

        public abstract void onWifiDisable();
    }

}
