package com.sysaren.linkme.lib.biswifi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sysaren.linkme.lib.biswifi.conn.ISmartConnCallback;
import com.sysaren.linkme.lib.biswifi.conn.WCompositeConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnDetail;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.billing.BillingService;
import com.sysaren.linkme.lib.biswifi.module.netprobe.TrackManager;
import com.sysaren.linkme.lib.biswifi.module.password.PasswordMgr;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.net.ManagersStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The library started through the contract on the stand-in server (the China Mobile library's
 * settings pointing there too), logged on as its user "session-1", with Robolectric as a device
 * that joins each network the library enables (refusing a wrong key, or not answering at all),
 * and a log of the connection states it reports.
 */
public final class ConnectRig implements AutoCloseable {
    public final ILibBisWifiContract lib = ILibBisWifiContract.Factory.getSingleInstance();
    /** Each reported connection state, as "ssid:type event/error". */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /** The key each secured network wants; a join with another key is refused. */
    public final Map<String, String> keys = new HashMap<>();
    /** Networks that never answer a join. */
    public final Set<String> silent = new HashSet<>();
    /** The device's address once joined, when not the default. */
    public String ip;

    public ConnectRig() throws Exception {
        // The China Mobile library, started by its connector, reaches its fixed hosts here.
        String server = StandIn.server().getAddress();
        System.setProperty("cmcc.wsmpurl", server + "/wsmp/interface?");
        System.setProperty("cmcc.home.url", server + "/cmcc/probe");
        System.setProperty("cmcc.scan.server", server + "/cmcc/");
        System.setProperty("cmcc.ping.host", "127.0.0.1");
        WifiDevice.reset();
        lib.init(WifiDevice.app(), WEnv.STG, "prod", "chan");
        lib.setUserDeviceId("dev-1");
        lib.setUserSecurity("user-1-security-key-0123");
        lib.setUserSessionId("");
        lib.setUserSessionId("session-1");
        lib.addStateListener((item, states) -> {
            WConnDetail d = states.connDetail;
            if (d != null) {
                log.add(item.ssid + ":" + d.type + " " + d.event + "/" + d.error);
            }
        });
    }

    public static WItem item(String ssid, String bssid, WifiType type, int security) {
        WItem item = new WItem(ssid, bssid);
        item.wifiType = type;
        item.appId = type == WifiType.UnKnown ? null : type.getId();
        item.security = security;
        item.level = -50;
        return item;
    }

    /** Gives the stand-in's user a card for that Wi-Fi type, once. */
    public static void cardFor(String wifiType) {
        JsonObject user = StandIn.server().data().getAsJsonArray("users").get(0).getAsJsonObject();
        JsonArray cards = user.getAsJsonArray("cards");
        if (!cards.toString().contains("\"" + wifiType + "\"")) {
            cards.add(JsonParser.parseString(String.format("{'wifiType':'%1$s','cardList':[{'openid':'open-%1$s',"
                    + "'openKey':'key-%1$s','cardNum':'card-%1$s','cardPwd':'pwd-%1$s','areaCode':'010',"
                    + "'expire':4102444800000,'used':0,'cardType':'0'}]}", wifiType)));
        }
    }

    /** Has the stand-in's AP check know the access point: its supplier, password and weight, once. */
    public static void knownAp(String ssid, String bssid, String supplier, String pwd, String heavy) {
        JsonArray aps = StandIn.server().data().getAsJsonObject("checkAp").getAsJsonArray("aps");
        if (!aps.toString().contains("\"" + ssid + "\"")) {
            aps.add(JsonParser.parseString(String.format("{'id':'%1$s','shopid':'s-%1$s','pwd':'%3$s','key':'%2$s',"
                    + "'bssid':'%2$s','ssid':'%1$s','userid':'u-%1$s','operatorsid':'%4$s','connCount':1,'shopName':'%1$s',"
                    + "'isPwdCorrect':true,'apNum':'1','score':0.5,'isHeavy':'%5$s','extraInfo':''}", ssid, bssid, pwd, supplier,
                    heavy)));
        }
    }

    /** Shares the password of the item through the contract. */
    public void put(WItem item, String password) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        lib.putSharePassword(item, password, new PasswordMgr.PutPwdCallback() {
            @Override public void onPutPwdFail(int code, String message) { result.set("fail " + code); }
            @Override public void onPutPwdSuccess() { result.set("ok"); }
        });
        until(() -> result.get() != null, 5);
        if (!"ok".equals(result.get())) {
            throw new AssertionError("put password: " + result.get());
        }
    }

    /**
     * Starts the list, then shows the device these access points: one list pass, which runs the
     * AP check, over them (the list's own first passes see no scan yet).
     */
    public void scan(ScanResult... aps) throws Exception {
        lib.startScan();
        run(0.5);
        WifiDevice.scan(aps);
        until(() -> lib.getList().size() == aps.length, 5);
    }

    /** What a smart, luck or list connect reported. */
    public static final class Outcome implements ISmartConnCallback {
        public volatile List<String> candidates;
        public volatile WCompositeConnDetail start;
        public volatile WCompositeConnDetail end;
        public volatile String joined;
        public final List<String> checks = new CopyOnWriteArrayList<>();

        @Override
        public void onConnectStart(List<WItem> items, WCompositeConnDetail detail) {
            List<String> ssids = new ArrayList<>();
            for (WItem item : items) {
                ssids.add(item.ssid);
            }
            candidates = ssids;
            start = detail;
        }

        @Override
        public void onConnectProgress(List<WItem> items, WCompositeConnDetail detail, WItem item, WConnDetail d) {
        }

        @Override
        public void onConnectFail(List<WItem> items, WCompositeConnDetail detail) {
            end = detail;
        }

        @Override
        public void onConnectSuccess(List<WItem> items, WCompositeConnDetail detail, WItem item, WConnDetail d) {
            joined = item.ssid;
            end = detail;
        }

        @Override
        public void onCheckStart(String serial) {
            checks.add("start");
        }

        @Override
        public void onCheckSuccess(String serial) {
            checks.add("success");
        }

        @Override
        public void onCheckFail(String serial, int code, String message) {
            checks.add("fail " + code);
        }
    }

    /** Plays the device until the connect ends, or fails after the seconds. */
    public void await(Outcome outcome, int seconds) throws Exception {
        until(() -> outcome.end != null, seconds);
    }

    public boolean saw(String entry) {
        return log.contains(entry);
    }

    /** Plays the device and the main looper until the entry is logged, or fails after the seconds. */
    public void await(String entry, int seconds) throws Exception {
        until(() -> saw(entry), seconds);
    }

    public void until(BooleanSupplier condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not met in " + seconds + " s; states: " + log);
            }
            step();
        }
    }

    /** Runs the device and the main looper, in step with the real clock, for the seconds. */
    public void run(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private void step() throws Exception {
        answerJoin();
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }

    /**
     * Joins the network the library last asked for (enableNetwork, or connect by id, which
     * Robolectric answers with an unnamed connection), as a device would, when its key is right.
     */
    private void answerJoin() throws Exception {
        WifiConfiguration config = WifiDevice.joinRequested();
        String ssid = config == null ? null : WifiUtils.stripQuotes(config.SSID);
        if (ssid != null && !silent.contains(ssid)) {
            String key = keys.get(ssid);
            if (key != null && !("\"" + key + "\"").equals(config.preSharedKey)) {
                WifiDevice.app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                        .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
                return;
            }
            String bssid = "02:00:00:00:01:01";
            List<ScanResult> scanned = WifiDevice.wifi().getScanResults();
            for (ScanResult result : scanned == null ? List.<ScanResult>of() : scanned) {
                if (ssid.equals(result.SSID)) {
                    bssid = result.BSSID;
                }
            }
            WifiDevice.connect(ssid, bssid);
            if (ip != null) {
                WifiInfo joined = WifiDevice.wifi().getConnectionInfo();
                shadowOf(joined).setInetAddress(InetAddress.getByName(ip));
                shadowOf(WifiDevice.wifi()).setConnectionInfo(joined);
            }
        }
    }

    /** Starts the billing service for each intent sent to it, as the system would. */
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (BillingService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(BillingService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Ends as a host's session ends: the probes after a connect (fixed outside hosts) are stopped
     * before they run, and the billing a connect started is stopped at log-off, its record
     * uploaded, so that no later test finds it running.
     */
    @Override
    public void close() throws Exception {
        TrackManager.getInstance(WifiDevice.app()).stop();
        long loggedOff = System.currentTimeMillis();
        lib.userLogOff();
        if (log.stream().anyMatch(entry -> entry.endsWith(" 1011/0") && !entry.contains(":4003 "))) {
            until(() -> ManagersStandIn.billingRecords().stream().anyMatch(record -> "3".equals(record.get("status"))
                    && Long.parseLong(String.valueOf(record.get("logTime"))) >= loggedOff), 5);
        }
        lib.release();
    }
}
