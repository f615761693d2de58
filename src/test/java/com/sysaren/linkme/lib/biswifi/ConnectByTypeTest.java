package com.sysaren.linkme.lib.biswifi;

import static com.sysaren.linkme.lib.biswifi.ConnectRig.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.chinamobile.app.lib.data.BS;
import com.sun.net.httpserver.HttpServer;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.password.PasswordMgr;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** One item connected by its Wi-Fi type, as a local network, disconnected, cancelled. */
@RunWith(RobolectricTestRunner.class)
public class ConnectByTypeTest {
    private ConnectRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new ConnectRig();
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    private static WifiConfiguration config(String ssid) {
        return WifiUtils.findConfiguration(WifiDevice.app(), ssid);
    }

    private WItem listed(String ssid) {
        return rig.lib.getItemBySSID(ssid);
    }

    @Test
    public void localItemJoinsOpenWithKeyOrWithIdentityAndKey() throws Exception {
        rig.lib.connect(item("Open", "02:00:00:00:00:01", WifiType.UnKnown, WItem.SECURITY_NONE), 5000);
        rig.await("Open:4003 1011/0", 5);

        rig.keys.put("Home", "home-key");
        rig.lib.connect(item("Home", "02:00:00:00:00:02", WifiType.UnKnown, WItem.SECURITY_PSK), "home-key", 5000);
        rig.await("Home:4003 1011/0", 5);

        rig.lib.connect(item("Office", "02:00:00:00:00:03", WifiType.UnKnown, WItem.SECURITY_EAP), "user-1", "secret", 5000);
        rig.await("Office:4003 1011/0", 5);
        assertEquals("user-1", config("Office").enterpriseConfig.getIdentity());
        assertEquals("Office", rig.lib.getCurrentSSID(WifiDevice.app()));
    }

    @Test
    public void shopItemTypedByTheApCheckJoinsWithItsPassword() throws Exception {
        rig.scan(WifiDevice.ap("Shop-1", "aa:bb:cc:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50));
        rig.until(() -> listed("Shop-1").pwd != null, 5);
        rig.keys.put("Shop-1", "shop-password");
        rig.lib.connect(listed("Shop-1"), 5000);
        rig.await("Shop-1:4001 1011/0", 5);
    }

    @Test
    public void sharedPasswordIsFetchedAndAWrongOneReported() throws Exception {
        WItem cafe = item("Cafe-9", "aa:bb:cc:dd:ee:19", WifiType.Shared, WItem.SECURITY_PSK);
        cafe.appId = "11000";
        cafe.shKey = cafe.bssid;
        rig.keys.put("Cafe-9", "cafe-pass");
        rig.lib.setAllowPutSharePassword(true);
        rig.put(cafe, "wrong-pass");
        rig.lib.connect(cafe, 8000);
        rig.await("Cafe-9:4002 1061/0", 5);
        rig.await("Cafe-9:4002 1071/1", 5);
        assertEquals(1003, rig.lib.getStateBySSID("Cafe-9").connDetail.extra.code);
        // The refused password is reported (2 s later), and the server serves it no more.
        rig.until(() -> served(cafe).equals("fail 404"), 8);

        rig.put(cafe, "cafe-pass");
        rig.lib.connect(cafe, 8000);
        rig.await("Cafe-9:4002 1011/0", 5);
    }

    private static String served(WItem item) {
        CompletableFuture<String> served = new CompletableFuture<>();
        PasswordMgr.getInstance().getSharePassword(item, 0, new PasswordMgr.GetPwdCallback() {
            @Override public void onGetPwdFail(int code, String message) { served.complete("fail " + code); }
            @Override public void onGetPwdSuccess(String pwd, String pwdEncode) { served.complete("ok"); }
        });
        return served.orTimeout(5, TimeUnit.SECONDS).join();
    }

    @Test
    public void chinaMobileItemLogsOnAtThePortal() throws Exception {
        // The portal sees the device at 127.0.0.1. The China Mobile library keeps the context it
        // was first started with, which may be an earlier test's: that one sees the same network.
        rig.ip = "127.0.0.1";
        Context first = BS.getContext();
        if (first != null && first.getApplicationContext() != WifiDevice.app()) {
            onCmcc(first);
        }
        rig.lib.connect(item("CMCC", "02:00:00:00:01:01", WifiType.Cmcc, WItem.SECURITY_NONE), 20000);
        rig.await("CMCC:1001 1041/0", 5);
        rig.await("CMCC:1001 1090/0", 8);
        rig.await("CMCC:1001 1091/0", 10);
        rig.await("CMCC:1001 1011/0", 2);
    }

    private static void onCmcc(Context context) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("CMCC");
        shadowOf(info).setBSSID("02:00:00:00:01:01");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void telecomItemIsRefusedWithoutLicence() throws Exception {
        rig.lib.connect(item("ChinaNet", "02:00:00:00:00:04", WifiType.ChinaNet, WItem.SECURITY_NONE), 5000);
        rig.await("ChinaNet:1002 1011/302", 3);
        assertEquals("licence fail", rig.lib.getStateBySSID("ChinaNet").connDetail.extra.message);
    }

    @Test
    public void chuLianItemStopsAtTheSdkNativeGate() throws Exception {
        ConnectRig.cardFor("10013");
        rig.lib.connect(item("ChuLian-1", "02:00:00:00:00:05", WifiType.ChuLian, WItem.SECURITY_NONE), 8000);
        rig.await("ChuLian-1:2002 1041/0", 6);
        rig.await("ChuLian-1:2002 1081/302", 2);
        assertEquals(2049, rig.lib.getStateBySSID("ChuLian-1").connDetail.extra.code);
    }

    @Test
    public void fengChuanItemLogsOnThroughQuickAuth() throws Exception {
        ConnectRig.cardFor("10006");
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + portal.getAddress().getPort();
        AtomicReference<String> posted = new AtomicReference<>();
        portal.createContext("/probe", ex -> {
            ex.getResponseHeaders().set("Location", base + "/portal?wlanacname=ac-1&wlanuserip=192.168.1.5&wlanacip=10.0.0.1");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        portal.createContext("/quickauth.do", ex -> {
            posted.set(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"code\":\"0\",\"rec\":\"ok\",\"version\":\"1\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        portal.start();
        System.setProperty("fengchuan.probe", base + "/probe");
        try {
            rig.lib.connect(item("FC-1", "02:00:00:00:00:06", WifiType.FengChuan, WItem.SECURITY_NONE), 15000);
            rig.await("FC-1:2004 1090/0", 10);
            rig.await("FC-1:2004 1011/0", 5);
            assertTrue(posted.get(), posted.get().contains("userid=open-10006"));
            assertTrue(posted.get().contains("passwd=key-10006"));
        } finally {
            System.clearProperty("fengchuan.probe");
            portal.stop(0);
        }
    }

    /**
     * Portal, card, join and check pass; the portal login then finds no card: a "20…" id is looked
     * up under the query id that CardManager.sanitizeId holds blanked, so the login is refused as
     * invalid input (1001) before the portal WebView (whose page and script Robolectric would not
     * run either).
     */
    @Test
    public void universalItemReachesThePortalLoginWithoutItsCard() throws Exception {
        ConnectRig.cardFor("20001");
        rig.lib.connect(item("UA-1", "02:00:00:00:00:07", WifiType.Universal, WItem.SECURITY_NONE), 9000);
        rig.await("UA-1:3001 1051/0", 5);
        rig.await("UA-1:3001 1041/0", 5);
        rig.await("UA-1:3001 1090/0", 8);
        rig.await("UA-1:3001 1091/302", 3);
        assertEquals(1001, rig.lib.getStateBySSID("UA-1").connDetail.extra.code);
    }

    @Test
    public void connectLocalJoinsATypedItemAsALocalNetwork() throws Exception {
        rig.lib.connectLocal(item("CMCC-EDU", "02:00:00:00:00:08", WifiType.Cmcc, WItem.SECURITY_NONE), 5000);
        rig.await("CMCC-EDU:4003 1011/0", 5);

        rig.keys.put("Shop-7", "seven");
        rig.lib.connectLocal(item("Shop-7", "02:00:00:00:00:09", WifiType.ShangHu, WItem.SECURITY_PSK), "seven", 5000);
        rig.await("Shop-7:4003 1011/0", 5);

        rig.lib.connectLocal(item("UA-2", "02:00:00:00:00:0a", WifiType.Universal, WItem.SECURITY_EAP), "user-2", "pw-2", 5000);
        rig.await("UA-2:4003 1011/0", 5);
        assertEquals("user-2", config("UA-2").enterpriseConfig.getIdentity());
        // No card, portal or login step on the local path.
        assertFalse(rig.log.toString(), rig.log.toString().matches(".*10[4-59]0/.*"));
    }

    @Test
    public void disconnectLeavesTheItemAndCancelStopsAJoin() throws Exception {
        WItem home = item("Home", "02:00:00:00:00:02", WifiType.UnKnown, WItem.SECURITY_NONE);
        rig.lib.connect(home, 5000);
        rig.await("Home:4003 1011/0", 5);
        rig.lib.disconnect(home);
        rig.await("Home:4003 2010/0", 2);
        assertFalse(shadowOf(WifiDevice.wifi()).isNetworkEnabled(config("Home").networkId));

        rig.silent.add("Far");
        rig.lib.connect(item("Far", "02:00:00:00:00:0b", WifiType.UnKnown, WItem.SECURITY_NONE), 5000);
        rig.run(0.5);
        rig.lib.cancelConnect();
        rig.await("Far:4003 1011/4", 2);
        rig.run(1.5);
        assertEquals("Far:4003 1011/4", rig.log.get(rig.log.size() - 1));
    }
}
