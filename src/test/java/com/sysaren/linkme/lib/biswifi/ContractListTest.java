package com.sysaren.linkme.lib.biswifi;

import static com.sysaren.linkme.lib.biswifi.WifiDevice.ap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sysaren.linkme.lib.biswifi.database.SsidDao;
import com.sysaren.linkme.lib.biswifi.entity.GradeType;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.list.IListListener;
import com.sysaren.linkme.lib.biswifi.state.IStateListener;
import com.sysaren.linkme.lib.biswifi.state.States;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scan and lists, connection state: through the contract, on the stand-in server with
 * Robolectric as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractListTest {
    private final ILibBisWifiContract lib = ILibBisWifiContract.Factory.getSingleInstance();
    private final Context app = WifiDevice.app();

    @Before
    public void setUp() throws Exception {
        StandIn.server();
        WifiDevice.reset();
        lib.init(app, WEnv.STG, "prod", "chan");
        lib.setUserDeviceId("dev-1");
        // No user, so no cards.
        lib.userLogOff();
    }

    @After
    public void tearDown() throws Exception {
        lib.release();
        StandIn.settle();
    }

    private static List<String> sorted(List<WItem> items) {
        return items.stream().map(item -> item.ssid).sorted().toList();
    }

    @Test
    public void scanGradesAndListsTheNetworks() throws Exception {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Home\"";
        saved.preSharedKey = "\"home-key\"";
        WifiDevice.wifi().addNetwork(saved);
        AtomicInteger updates = new AtomicInteger();
        IListListener listener = new IListListener() {
            @Override public void onListPermission() { }
            @Override public void onWifiEnable(boolean enabled) { }
            @Override public void onListUpdate() { updates.incrementAndGet(); }
        };
        lib.addListListener(listener);
        lib.setScanInterval(2000);
        lib.startScan();
        WifiDevice.scan(ap("ChinaNet", "aa:00:00:00:00:01", "[ESS]", -50),
                ap("CMCC-WEB", "aa:00:00:00:00:03", "[ESS]", -82),
                ap("Shop-7", "aa:00:00:00:00:05", "[WPA2-PSK-CCMP][ESS]", -55),
                ap("Home", "aa:00:00:00:00:09", "[WPA2-PSK-CCMP][ESS]", -60),
                ap("Street", "aa:00:00:00:00:07", "[ESS]", -90));
        // The SSID and grade configs come in; rescans take them, and the listener hears of it.
        WifiDevice.until(() -> lib.getSupportListSize(GradeType.GRADE_LV1) == 1 && lib.getSupportListSize() == 4
                && updates.get() > 0);

        // Street is too weak to list.
        assertEquals(4, lib.getListSize());
        assertEquals(Arrays.asList("CMCC-WEB", "ChinaNet", "Home", "Shop-7"), sorted(lib.getList()));
        WItem shop = lib.getItem("Shop-7", "aa:00:00:00:00:05");
        WItem home = lib.getItemBySSID("Home");
        WItem cmcc = lib.getItemBySSID("CMCC-WEB");
        assertNull(lib.getItem("Shop-7", "aa:00:00:00:00:06"));
        // Supported: the carriers and the shop, named by the SSID config, and Home by its saved key.
        assertTrue(lib.isSupport(cmcc) && lib.isSupport(shop) && lib.isSupport(home));
        assertEquals(3, lib.getSupportListSize(GradeType.GRADE_LV0));
        // Ready: the whitelisted carrier and Home; not CMCC-WEB without a card, nor the shop
        // without a password.
        assertEquals(Arrays.asList("ChinaNet", "Home"), sorted(lib.getReadyList()));
        assertFalse(lib.isReady(cmcc) || lib.isReady(shop));
        assertEquals(2, lib.getReadyListSize());
        assertEquals(0, lib.getReadyListSize(GradeType.GRADE_LV1));
        assertTrue(lib.isRecommend(home));
        assertEquals(2, lib.getRecommendListSize());
        assertEquals(2, lib.getRecommendListSize(GradeType.GRADE_LV0));
        assertEquals(lib.getReadyList(), lib.getRecommendList());
        // The scored lists hold the same items, a signal under -80 dBm last.
        assertEquals(sorted(lib.getSupportList()), sorted(lib.getScoreSupportList()));
        assertEquals(sorted(lib.getReadyList()), sorted(lib.getScoreReadyList()));
        assertEquals(sorted(lib.getRecommendList()), sorted(lib.getScoreRecommendList()));
        assertEquals("CMCC-WEB", lib.getScoreList().get(3).ssid);

        // The setters: with focus off every supported item is ready; without pre-shared keys Home
        // is not supported.
        lib.setFocusReady(false);
        assertTrue(lib.isReady(shop));
        lib.setSupportPreShared(false);
        assertFalse(lib.isSupport(home));
        // With the CMCC-WEB limit on, CMCC-WEB gives way to a supported and-Business (known from the
        // device's cache).
        WItem business = new WItem("and-Business", "aa:00:00:00:00:04");
        business.appId = "10003";
        business.wifiType = WifiType.Cmcc;
        business.paSupport = WItem.PA_SUPPORTED_TRUE;
        SsidDao.saveItem(app, business);
        lib.setLimitOfCmccWeb(true);
        WifiDevice.scan(ap("ChinaNet", "aa:00:00:00:00:01", "[ESS]", -50), ap("CMCC-WEB", "aa:00:00:00:00:03", "[ESS]", -82),
                ap("and-Business", "aa:00:00:00:00:04", "[ESS]", -60));
        WifiDevice.until(() -> lib.getListSize() == 3);
        assertTrue(lib.isSupport(lib.getItemBySSID("and-Business")));
        assertFalse(lib.isSupport(lib.getItemBySSID("CMCC-WEB")));

        // A removed listener hears no more updates; a manual scan updates the others.
        AtomicInteger later = new AtomicInteger();
        lib.addListListener(new IListListener() {
            @Override public void onListPermission() { }
            @Override public void onWifiEnable(boolean enabled) { }
            @Override public void onListUpdate() { later.incrementAndGet(); }
        });
        lib.removeListListener(listener);
        int seen = updates.get();
        lib.updateList();
        WifiDevice.until(() -> later.get() > 0);
        assertEquals(seen, updates.get());

        // Stopped, the list no longer follows the device's scans.
        lib.stopScan();
        WifiDevice.scan(ap("ChinaNet", "aa:00:00:00:00:01", "[ESS]", -50));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(3, lib.getListSize());

        WifiDevice.connect("ChinaNet", "aa:00:00:00:00:01");
        assertSame(lib.getItemBySSID("ChinaNet"), lib.getCurrentItem());
    }

    /** A device that refuses scan results to an app without location permission. */
    @Implements(WifiManager.class)
    public static class NoLocation extends ShadowWifiManager {
        @Implementation
        protected List<ScanResult> getScanResults() {
            throw new SecurityException("no location permission");
        }
    }

    @Test
    @Config(shadows = NoLocation.class)
    public void missingPermissionIsReportedOnTheListenersThread() throws Exception {
        List<Looper> heard = new CopyOnWriteArrayList<>();
        lib.addListListener(new IListListener() {
            @Override public void onListPermission() { heard.add(Looper.myLooper()); }
            @Override public void onWifiEnable(boolean enabled) { }
            @Override public void onListUpdate() { }
        });
        lib.startScan();
        WifiDevice.scan(ap("Home", "aa:00:00:00:00:09", "[ESS]", -60));
        WifiDevice.until(() -> !heard.isEmpty());
        assertSame(Looper.getMainLooper(), heard.get(0));
    }

    @Test
    public void stateListenersFollowTheConnection() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        IStateListener listener = (item, states) ->
                seen.add(item.ssid + " " + States.WifiState.getDescription(states.wifiState));
        lib.addStateListener(listener);
        assertNull(lib.getStateBySSID("Home"));

        WifiDevice.connect("Home", "aa:00:00:00:00:09");
        WifiDevice.until(() -> seen.contains("Home CONNECTED"));
        assertEquals(States.WifiState.CONNECTED, lib.getStateBySSID("Home").wifiState);

        lib.removeStateListener(listener);
        WifiDevice.connect("Cafe", "aa:00:00:00:00:02");
        WifiDevice.until(() -> lib.getStateBySSID("Cafe") != null);
        assertEquals(States.WifiState.DISCONNECTED, lib.getStateBySSID("Home").wifiState);
        assertEquals(Arrays.asList("Home CONNECTED"), seen);
    }
}
