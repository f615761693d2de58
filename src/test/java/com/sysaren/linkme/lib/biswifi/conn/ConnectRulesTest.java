package com.sysaren.linkme.lib.biswifi.conn;

import static com.sysaren.linkme.lib.biswifi.ConnectRig.item;
import static com.sysaren.linkme.lib.biswifi.ConnectRig.knownAp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sysaren.linkme.lib.biswifi.ConnectRig;
import com.sysaren.linkme.lib.biswifi.WifiDevice;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.state.States;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the connect paths rest on. A ChuLian item stopped at the native gate and a Telecom
 * item refused on its own are in ConnectByTypeTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectRulesTest {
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

    @Test
    public void factoryMapsEachWifiTypeToItsConnector() {
        Map<WifiType, Integer> expected = new HashMap<>();
        expected.put(WifiType.Cmcc, 1001);
        expected.put(WifiType.ChinaNet, 1002);
        expected.put(WifiType.ChuLian, 2002);
        expected.put(WifiType.FengChuan, 2004);
        expected.put(WifiType.Universal, 3001);
        expected.put(WifiType.ShangHu, 4001);
        expected.put(WifiType.Shared, 4002);
        expected.put(WifiType.TestShared, 4002);
        expected.put(WifiType.UnKnown, 4003);
        for (WifiType type : WifiType.values()) {
            IConnector connector = ConnectorFactory.createConnector(WifiDevice.app(),
                    item("X", "02:00:00:00:00:31", type, WItem.SECURITY_NONE), new WConnInput(), null);
            assertEquals(type.name(), expected.get(type),
                    connector == null ? null : ((AbstractWifiConn) connector).connType);
            if (connector != null) {
                connector.destroy();
            }
        }
    }

    @Test
    public void smartOrderIsWeightThenRecentFailureThenItemQuality() throws Exception {
        knownAp("Shop-35", "aa:bb:cc:00:00:35", "10018", "p35", "1");
        knownAp("Shop-36", "aa:bb:cc:00:00:36", "10018", "p36", "0");
        knownAp("Shop-39", "aa:bb:cc:00:00:39", "10018", "p39", "0");
        knownAp("Shop-40", "aa:bb:cc:00:00:40", "10018", "p40", "1");
        rig.scan(WifiDevice.ap("Shop-35", "aa:bb:cc:00:00:35", PSK, -50),
                WifiDevice.ap("Shop-36", "aa:bb:cc:00:00:36", PSK, -55),
                WifiDevice.ap("Shop-39", "aa:bb:cc:00:00:39", PSK, -60),
                WifiDevice.ap("Shop-40", "aa:bb:cc:00:00:40", PSK, -50));
        rig.until(() -> rig.lib.getItemBySSID("Shop-39") != null && rig.lib.getItemBySSID("Shop-39").pwd != null, 5);
        rig.keys.put("Shop-35", "not-p35");
        rig.lib.connect(rig.lib.getItemBySSID("Shop-35"), 5000);
        rig.await("Shop-35:4001 1071/1", 5);

        Map<String, Integer> weights = new HashMap<>();
        weights.put("Shop-39", 1);
        ConnectRig.Outcome outcome = new ConnectRig.Outcome();
        rig.lib.connectSmart(20000, 0xFF, 8000, weights, List.of("Shop-40"), outcome);
        rig.await(outcome, 10);
        assertEquals(List.of("Shop-39", "Shop-36", "Shop-35"), outcome.candidates);
        assertEquals("Shop-39", outcome.joined);
    }

    @Test
    public void connectorTimeoutFailsTheItem() throws Exception {
        rig.silent.add("Far-1");
        WItem far = item("Far-1", "02:00:00:00:00:32", WifiType.UnKnown, WItem.SECURITY_NONE);
        rig.lib.connect(far, 1500);
        rig.await("Far-1:4003 1011/3", 4);
        assertEquals(States.ConnState.CONNECT_FAIL, rig.lib.getStateBySSID("Far-1").connState);
        assertEquals(-1, (int) far.lastConnectStatus);
    }

    @Test
    public void enterpriseNetworkAddedForATimedOutConnectIsForgotten() throws Exception {
        rig.silent.add("Lab");
        rig.lib.connect(item("Lab", "02:00:00:00:00:40", WifiType.UnKnown, WItem.SECURITY_EAP), "user-1", "secret", 1500);
        rig.await("Lab:4003 1011/3", 4);
        rig.until(() -> WifiUtils.findConfiguration(WifiDevice.app(), "Lab") == null, 2);
    }

    @Test
    public void disconnectOfAnotherItemLeavesTheRunningConnect() throws Exception {
        rig.lib.connect(item("Lounge", "02:00:00:00:00:37", WifiType.UnKnown, WItem.SECURITY_NONE), 5000);
        rig.await("Lounge:4003 1011/0", 5);
        rig.lib.disconnect(item("Home-5G", "02:00:00:00:00:38", WifiType.UnKnown, WItem.SECURITY_NONE));
        rig.run(1);
        assertFalse(rig.log.toString(), rig.log.toString().contains("2010/"));
    }

    @Test
    public void localConnectWithoutPasswordOrSavedKeyFailsAtOnce() throws Exception {
        rig.lib.connectLocal(item("Attic", "02:00:00:00:00:39", WifiType.UnKnown, WItem.SECURITY_PSK), 5000);
        rig.await("Attic:4003 1071/1", 2);
        assertEquals(1002, rig.lib.getStateBySSID("Attic").connDetail.extra.code);
    }

    @Test
    public void cancelEndsAListAndLeavesTheItemsStatus() throws Exception {
        rig.silent.add("Far-2");
        WItem far = item("Far-2", "02:00:00:00:00:33", WifiType.UnKnown, WItem.SECURITY_NONE);
        ConnectRig.Outcome outcome = new ConnectRig.Outcome();
        rig.lib.connect(List.of(far, item("Near-2", "02:00:00:00:00:34", WifiType.UnKnown, WItem.SECURITY_NONE)),
                10000, 5000, outcome);
        rig.run(0.5);
        rig.lib.cancelConnect();
        rig.await(outcome, 2);
        assertEquals(3002, outcome.end.extra.code);
        assertNull(outcome.joined);
        assertEquals("Far-2:4003 1011/4", rig.log.get(rig.log.size() - 1));
        assertEquals(0, (int) far.lastConnectStatus);
    }

    @Test
    public void telecomItemRefusedByTheLicenceIsSkippedInAList() throws Exception {
        ConnectRig.Outcome outcome = new ConnectRig.Outcome();
        rig.lib.connect(List.of(item("ChinaNet", "02:00:00:00:00:35", WifiType.ChinaNet, WItem.SECURITY_NONE),
                item("Near-3", "02:00:00:00:00:36", WifiType.UnKnown, WItem.SECURITY_NONE)), 10000, 5000, outcome);
        rig.await(outcome, 5);
        assertEquals("Near-3", outcome.joined);
        assertEquals(2, outcome.end.current);
    }
}
