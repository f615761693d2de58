package com.sysaren.linkme.lib.biswifi;

import static com.sysaren.linkme.lib.biswifi.ConnectRig.item;
import static com.sysaren.linkme.lib.biswifi.ConnectRig.knownAp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Smart, luck and list connects. */
@RunWith(RobolectricTestRunner.class)
public class SmartConnectTest {
    private static final String PSK = "[WPA2-PSK-CCMP][ESS]";
    private ConnectRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new ConnectRig();
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    private boolean typed(String ssid) {
        WItem item = rig.lib.getItemBySSID(ssid);
        return item != null && item.pwd != null;
    }

    @Test
    public void connectSmartTriesTheCandidatesInTheDecisionModelsOrder() throws Exception {
        knownAp("Shop-31", "aa:bb:cc:00:00:31", "10018", "p31", "1");
        knownAp("Shop-32", "aa:bb:cc:00:00:32", "10018", "p32", "0");
        rig.lib.setSupportDecisionTree(false);
        try {
            rig.scan(WifiDevice.ap("Shop-31", "aa:bb:cc:00:00:31", PSK, -82),
                    WifiDevice.ap("Shop-32", "aa:bb:cc:00:00:32", PSK, -60));
            rig.until(() -> typed("Shop-31") && typed("Shop-32"), 5);
            rig.keys.put("Shop-32", "not-p32");
            ConnectRig.Outcome outcome = new ConnectRig.Outcome();
            rig.lib.connectSmart(20000, 0xFF, 8000, outcome);
            rig.await(outcome, 15);
            // The detector is not running: the network is not known usable, so no AP check.
            assertEquals(List.of(), outcome.checks);
            // The level model says no to the one at -82 dBm: it goes last, heavier as it is.
            assertEquals("level", outcome.start.extra.serialDecision);
            assertEquals(List.of("Shop-32", "Shop-31"), outcome.candidates);
            assertTrue(rig.saw("Shop-32:4001 1071/1"));
            assertEquals("Shop-31", outcome.joined);
            assertEquals(2, outcome.end.current);
        } finally {
            rig.lib.setSupportDecisionTree(true);
        }
    }

    @Test
    public void connectSmartSwitchTriesTheCurrentNetworkLast() throws Exception {
        knownAp("Shop-33", "aa:bb:cc:00:00:33", "10018", "p33", "0");
        knownAp("Shop-34", "aa:bb:cc:00:00:34", "10018", "p34", "1");
        rig.scan(WifiDevice.ap("Shop-34", "aa:bb:cc:00:00:34", PSK, -50),
                WifiDevice.ap("Shop-33", "aa:bb:cc:00:00:33", PSK, -55));
        rig.until(() -> typed("Shop-33") && typed("Shop-34"), 5);
        // Shop-34 fails once, so on its own it would now come after Shop-33.
        rig.keys.put("Shop-34", "not-p34");
        rig.lib.connect(rig.lib.getItemBySSID("Shop-34"), 5000);
        rig.await("Shop-34:4001 1071/1", 5);
        rig.keys.clear();
        WifiDevice.connect("Shop-33", "aa:bb:cc:00:00:33");
        ConnectRig.Outcome outcome = new ConnectRig.Outcome();
        rig.lib.connectSmartSwitch(20000, 0xFF, 8000, outcome);
        rig.await(outcome, 10);
        assertEquals(List.of("Shop-34", "Shop-33"), outcome.candidates);
        assertEquals("Shop-34", outcome.joined);
    }

    @Test
    public void connectLuckJoinsOnlyTheLuckNetworksWithTheirLuckPassword() throws Exception {
        // Lucky-1's password was shared from another of its access points: the luck endpoint
        // serves it by SSID, the share endpoint has none for this one.
        rig.lib.setAllowPutSharePassword(true);
        rig.put(item("Lucky-1", "aa:bb:cc:00:00:42", WifiType.TestShared, WItem.SECURITY_PSK), "lucky-pass");
        knownAp("Lucky-1", "aa:bb:cc:00:00:41", "11020", "", "0");
        knownAp("Shop-38", "aa:bb:cc:00:00:38", "10018", "p38", "1");
        rig.scan(WifiDevice.ap("Lucky-1", "aa:bb:cc:00:00:41", PSK, -55),
                WifiDevice.ap("Shop-38", "aa:bb:cc:00:00:38", PSK, -50));
        rig.until(() -> typed("Shop-38") && rig.lib.isReady(rig.lib.getItemBySSID("Lucky-1")), 5);
        assertEquals(WifiType.TestShared, rig.lib.getItemBySSID("Lucky-1").wifiType);
        rig.keys.put("Lucky-1", "lucky-pass");
        ConnectRig.Outcome outcome = new ConnectRig.Outcome();
        rig.lib.connectLuck(20000, 8000, outcome);
        rig.await(outcome, 10);
        assertEquals(List.of("Lucky-1"), outcome.candidates);
        assertEquals("Lucky-1", outcome.joined);
    }

    @Test
    public void connectListMovesOnWhenAnItemTimesOut() throws Exception {
        rig.silent.add("Gone");
        List<WItem> list = List.of(item("Gone", "02:00:00:00:00:21", WifiType.UnKnown, WItem.SECURITY_NONE),
                item("Home-10", "02:00:00:00:00:22", WifiType.UnKnown, WItem.SECURITY_NONE));
        ConnectRig.Outcome outcome = new ConnectRig.Outcome();
        rig.lib.connect(list, 10000, 1500, outcome);
        rig.await(outcome, 8);
        assertTrue(rig.saw("Gone:4003 1011/3"));
        assertEquals("Home-10", outcome.joined);
        assertEquals(2, outcome.end.current);
    }
}
