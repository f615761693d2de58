package com.sysaren.linkme.lib.biswifi;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.module.checknet.CheckCode;
import com.sysaren.linkme.lib.biswifi.module.checknet.ICheckListener;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectCallback;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetSignal;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Check the network, detect the network: through the contract, against the stand-in's
 * check-net, with Robolectric as the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDevice.NetworkDns.class)
public class ContractNetTest {
    private final ILibBisWifiContract lib = ILibBisWifiContract.Factory.getSingleInstance();
    private final Context app = WifiDevice.app();

    @Before
    public void setUp() throws Exception {
        StandIn.server();
        WifiDevice.reset();
        lib.init(app, WEnv.STG, "prod", "chan");
        // The global config names the check-net URL (and the DNS servers).
        StandIn.await(() -> Arrays.asList("127.0.0.53", "127.0.0.54").equals(lib.getDnsConfig()));
    }

    @After
    public void tearDown() throws Exception {
        lib.release();
        StandIn.settle();
    }

    /** The result of the check, the device announcing its network meanwhile. */
    private static int check(Consumer<ICheckListener> start) throws Exception {
        CompletableFuture<Integer> result = new CompletableFuture<>();
        start.accept(result::complete);
        WifiDevice.until(() -> {
            WifiDevice.announceNetwork();
            return result.isDone();
        });
        return result.get();
    }

    @Test
    public void checksAskTheConfiguredUrl() throws Exception {
        assertEquals(CheckCode.CODE_CAPABILITY, check(l -> lib.checkNetNormal(app, l)));
        assertEquals(CheckCode.CODE_CAPABILITY, check(l -> lib.checkNetNormal(app, 0, 5000, l)));
        // A Wi-Fi check needs the device on that network.
        assertEquals(CheckCode.CODE_LOST, check(l -> lib.checkNetWifi(app, "Home", l)));
        WifiDevice.connect("Home", "aa:00:00:00:00:09");
        assertEquals(CheckCode.CODE_CAPABILITY, check(l -> lib.checkNetWifi(app, "Home", l)));
        assertEquals(CheckCode.CODE_LOST, check(l -> lib.checkNetWifi(app, "Cafe", 0, 5000, l)));
    }

    @Test
    public void detectionFollowsTheConnection() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        NetDetectCallback callback = info -> seen.add(info.ssid + " " + info.netState + " " + info.publishNetCapability);
        lib.addNetDetectCallback(callback);
        lib.startDetectNet();

        WifiDevice.connect("Home", "aa:00:00:00:00:09");
        WifiDevice.announceNetwork();
        WifiDevice.until(() -> seen.contains("Home Connected Success"));
        NetInfo info = lib.getDetectNetInfo();
        assertEquals("aa:00:00:00:00:09", info.bssid);
        // The new network's signal, from the device's RSSI, is kept.
        assertEquals(NetSignal.Strong, info.netSignal);
        assertEquals(NetCapability.Success, info.publishNetCapability);

        // A refresh that ignores the network id probes again.
        StandIn.server().data().getAsJsonObject("checkNet").addProperty("code", 302);
        try {
            lib.refreshDetectNet(true);
            WifiDevice.until(() -> seen.contains("Home Connected Portal"));
        } finally {
            StandIn.server().data().getAsJsonObject("checkNet").addProperty("code", 204);
        }

        // A removed callback hears no more; the others do.
        List<String> other = new CopyOnWriteArrayList<>();
        lib.addNetDetectCallback(net -> other.add(net.ssid + " " + net.netState));
        lib.removeNetDetectCallback(callback);
        int heard = seen.size();
        WifiDevice.disconnect();
        WifiDevice.until(() -> other.contains("Home Disconnected"));
        assertEquals(heard, seen.size());

        // Stopped, detection no longer follows the device.
        lib.stopDetectNet();
        WifiDevice.connect("Home", "aa:00:00:00:00:09");
        lib.refreshDetectNet(true);
        assertEquals(NetState.Disconnected, lib.getDetectNetInfo().netState);
    }
}
