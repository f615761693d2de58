package com.sysaren.linkme.lib.biswifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sysaren.linkme.lib.biswifi.module.model.decision.DecisionManager;
import com.sysaren.linkme.lib.biswifi.tool.log.ILog;
import com.sysaren.linkme.lib.biswifi.tool.map.MapManager;
import com.sysaren.linkme.lib.biswifi.tool.map.WLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Start and stop, radio and current connection, saved networks, settings: through the
 * contract, on the stand-in server with Robolectric as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractStartTest {
    private final ILibBisWifiContract lib = ILibBisWifiContract.Factory.getSingleInstance();
    private final Context app = WifiDevice.app();

    @Before
    public void setUp() throws Exception {
        StandIn.server();
        WifiDevice.reset();
    }

    @After
    public void tearDown() throws Exception {
        lib.release();
        StandIn.settle();
    }

    @Test
    public void initLoadsTheServersConfigAndAfterReleaseStartsAfresh() throws Exception {
        StandIn.settle();
        JsonObject global = StandIn.server().data().getAsJsonObject("globalConfig");
        JsonElement dns = global.get("dns").deepCopy();
        JsonObject extra = new JsonObject();
        extra.addProperty("dns", "127.0.0.99");
        global.getAsJsonArray("dns").add(extra);
        try {
            lib.init(app, WEnv.UAT, "prod-1", "chan-1");
            assertTrue(WEnv.isUat());
            StandIn.await(() -> lib.getDnsConfig() != null && lib.getDnsConfig().contains("127.0.0.99"));
            List<String> states = new CopyOnWriteArrayList<>();
            lib.addStateListener((item, s) -> states.add(item.ssid));
            // A second init while running is ignored.
            lib.init(app, WEnv.PRD, "prod-2", "chan-2");
            assertTrue(WEnv.isUat());

            lib.release();
            lib.init(app, WEnv.STG, "prod-2", "chan-2");
            assertTrue(WEnv.isStg());
            assertEquals("prod-2", WEnv.product);
            // The listener of the run before is gone.
            WifiDevice.connect("Home", "aa:00:00:00:00:09");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(states.isEmpty());
        } finally {
            global.add("dns", dns);
        }
    }

    @Test
    public void radioAndCurrentConnection() throws Exception {
        lib.init(app, WEnv.STG, "prod", "chan");
        assertTrue(lib.setWifiEnabled(app, false));
        assertFalse(lib.isWifiEnabled(app));
        lib.setWifiEnabled(app, true);
        assertTrue(lib.isWifiEnabled(app));
        assertFalse(lib.isWifiConnected(app));

        WifiDevice.connect("Home", "aa:00:00:00:00:09");
        assertTrue(lib.isWifiConnected(app));
        assertEquals("Home", lib.getCurrentSSID(app));
        assertEquals("aa:00:00:00:00:09", lib.getValidWifiInfo(app).getBSSID());

        // Associated but with no address yet: only the raw info tells of it.
        WifiInfo associated = ShadowWifiInfo.newInstance();
        shadowOf(associated).setSSID("Cafe");
        shadowOf(associated).setSupplicantState(SupplicantState.ASSOCIATED);
        shadowOf(WifiDevice.wifi()).setConnectionInfo(associated);
        assertEquals("\"Cafe\"", lib.getWifiInfo(app).getSSID());
        assertNull(lib.getValidWifiInfo(app));
        assertNull(lib.getCurrentSSID(app));
    }

    private static int save(String ssid, String key) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = key;
        int id = WifiDevice.wifi().addNetwork(config);
        WifiDevice.wifi().enableNetwork(id, false);
        return id;
    }

    @Test
    public void savedNetworks() throws Exception {
        lib.init(app, WEnv.STG, "prod", "chan");
        WifiManager wifi = WifiDevice.wifi();
        int home = save("Home", "\"home-key\"");
        int cafe = save("Cafe", "\"cafe-key\"");
        int open = save("Open", null);
        assertTrue(lib.checkPreSharedKey(app, "Home"));
        assertFalse(lib.checkPreSharedKey(app, "Open"));
        assertFalse(lib.checkPreSharedKey(app, "Elsewhere"));

        WifiDevice.connect("Home", "aa:00:00:00:00:09");
        lib.disconnectWifi(app, "Home");
        assertFalse(shadowOf(wifi).isNetworkEnabled(home));
        lib.disableWifi(app, "Cafe");
        assertFalse(shadowOf(wifi).isNetworkEnabled(cafe));
        // From API 23 forgetting only disables: the network stays saved.
        lib.forgetWifi(app, "Open");
        assertFalse(shadowOf(wifi).isNetworkEnabled(open));
        assertEquals("\"Open\"", shadowOf(wifi).getWifiConfiguration(open).SSID);
    }

    @Test
    public void settingsTakeEffect() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        lib.setDebug(true);
        lib.setLog(new ILog() {
            @Override public void v(String tag, String msg) { lines.add(msg); }
            @Override public void d(String tag, String msg) { lines.add(msg); }
            @Override public void i(String tag, String msg) { lines.add(msg); }
            @Override public void w(String tag, String msg) { lines.add(msg); }
            @Override public void w(String tag, String msg, Throwable tr) { lines.add(msg); }
            @Override public void e(String tag, String msg) { lines.add(msg); }
            @Override public void e(String tag, String msg, Throwable tr) { lines.add(msg); }
        });
        try {
            lib.init(app, WEnv.STG, "prod", "chan");
            assertTrue(lines.contains("init. Ver:2.1.7, Env:0"));

            WLocation here = new WLocation();
            here.setLatitude(31.2);
            here.setLongitude(121.5);
            lib.setLocation(here);
            assertSame(here, MapManager.getCurrentLocation());

            lib.setSupportDecisionTree(false);
            assertEquals("level", DecisionManager.getInstance().describe());
            lib.setSupportDecisionTree(true);
            assertTrue(DecisionManager.getInstance().describe().startsWith("dot:"));
        } finally {
            lib.setDebug(false);
            lib.setLog(null);
        }
    }
}
