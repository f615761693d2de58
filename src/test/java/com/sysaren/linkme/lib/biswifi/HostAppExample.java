package com.sysaren.linkme.lib.biswifi;

import static com.sysaren.linkme.lib.biswifi.WifiDevice.ap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.state.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: what a host app does with the library, run under Robolectric (the host and its Wi-Fi
 * device) against the stand-in server, which StandIn starts and points the library at with the
 * system property biswifi.server. Run it with {@code mvn -B test -Dtest=HostAppExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void hostAppScansConnectsAndFollowsTheState() throws Exception {
        StandIn.server();
        WifiDevice.reset();
        Context app = WifiDevice.app();

        // The host app: start the library, set the user, listen, scan.
        ILibBisWifiContract lib = ILibBisWifiContract.Factory.getSingleInstance();
        lib.init(app, WEnv.STG, "demo-product", "demo-channel");
        lib.setUserDeviceId("dev-1");
        lib.setUserSecurity("user-1-security-key-0123");
        lib.setUserSessionId("session-1");
        List<String> states = new CopyOnWriteArrayList<>();
        lib.addStateListener((item, s) -> states.add(item.ssid + " " + States.ConnState.getDescription(s.connState)));
        lib.setScanInterval(2000);
        lib.startScan();

        // The device finds two networks: the carrier's, which the server's SSID config names, and an
        // open one. Rescans (every 2 s) take the config once it is in.
        WifiDevice.scan(ap("ChinaNet", "aa:00:00:00:00:01", "[ESS]", -50), ap("Guest", "aa:00:00:00:00:02", "[ESS]", -60));
        WifiDevice.until(() -> lib.getListSize() == 2 && lib.getSupportListSize() == 1);
        assertEquals(WifiType.ChinaNet, lib.getItemBySSID("ChinaNet").wifiType);
        assertTrue(lib.getSupportList().contains(lib.getItemBySSID("ChinaNet")));
        WItem guest = lib.getItemBySSID("Guest");
        assertFalse(lib.isSupport(guest));

        // Connect the open network; the device answers the join.
        lib.connect(guest, 20000);
        WifiDevice.until(() -> WifiDevice.answerJoin("aa:00:00:00:00:02") != null);
        WifiDevice.until(() -> states.contains("Guest CONNECTED"));
        assertEquals(States.ConnState.CONNECTED, lib.getStateBySSID("Guest").connState);
        assertEquals("Guest", lib.getCurrentSSID(app));
        assertEquals(guest, lib.getCurrentItem());
        lib.release();
    }
}
