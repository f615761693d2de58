package com.nordetra.api.ctwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sysaren.linkme.lib.biswifi.third.telecom.TelecomDialerListenerAdapter;
import com.sysaren.linkme.lib.biswifi.third.telecom.TelecomWifiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CtWifiApiTest {
    private static final String NO_LICENCE = "licence file ‘ctwifiapi.lic’ not found in asset.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final CountDownLatch logoutReported = new CountDownLatch(1);
    private final TelecomDialerListenerAdapter listener = new TelecomDialerListenerAdapter() {
        @Override public void onLicenceStateMessage(int code) { calls.add("licence " + code); }
        @Override public void onLoginResult(int code) { calls.add("login " + code); }
        @Override public void onLoginStatusMessage(int retryCount, int maxRetryCount, int code) { calls.add("status " + code); }
        @Override public void onLogoutStatusMessage(int code) { calls.add("logout " + code); logoutReported.countDown(); }
        @Override public void onConnectionLost() { calls.add("lost"); }
    };

    private static void assertNoLicence(RuntimeException e) {
        assertEquals(NO_LICENCE, e.getMessage());
    }

    @Test
    public void initWithoutLicenceFileFails() {
        try {
            new TelecomWifiClient(false).init(context, listener);
            fail("init passed without a licence");
        } catch (RuntimeException e) {
            assertNoLicence(e);
            assertTrue(e.getCause() instanceof IOException);
        }
        assertEquals(List.of(), calls);
    }

    @Test
    public void withoutLicenceLoginConnectsNothingAndLogoutTimesOutAsFailed() throws Exception {
        CtWifiApi api = new CtWifiApi();
        assertEquals(10001, api.login("W61234567890", "pw", 1));
        assertNull(api.getStatusMsg(0));
        try {
            api.init(context, listener);
            fail("init passed without a licence");
        } catch (RuntimeException e) {
            assertNoLicence(e);
        }
        assertEquals(10002, api.login("13800000000", "pw", 1));
        assertEquals(CtWifiApi.LOGIN_SUCCESS, api.login("W61234567890", "pw", 1));
        assertNull(api.getStatusMsg(0));
        new LoginTimeoutTask(api).run();
        api.logout(1);
        assertTrue(logoutReported.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("logout 102"), calls);
        assertFalse(api.isLogined());
        api.release();
    }

    @Test
    public void timeCardIsW6AndTenDigits() {
        assertTrue(CtWifiApi.isTimeCard("W61234567890"));
        assertTrue(CtWifiApi.isTimeCard("w61234567890"));
        assertFalse(CtWifiApi.isTimeCard("W6123456789"));
        assertFalse(CtWifiApi.isTimeCard("W612345678901"));
        assertFalse(CtWifiApi.isTimeCard("W7123456789O"));
        assertFalse(CtWifiApi.isTimeCard(" W61234567890"));
    }

    @Test
    public void serviceLoadsItsTextsThenStopsAtTheLicence() {
        try {
            Robolectric.buildService(CtWifiService.class).create();
            fail("service started without a licence");
        } catch (RuntimeException e) {
            assertNoLicence(e);
        }
        assertEquals("Connected to ChinaNet", CtWifiService.MSG_CONNECTED);
    }

    @Test
    public void wifiUtilJoinsChinaNetFromScanResults() {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(List.of(
                ShadowScanResult.newInstance("Office", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("ChinaNet", "00:11:22:33:44:02", "[ESS]", -60, 2437)));
        WifiUtil.init(context);
        WifiUtil.getInstance().StartScan();
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"ChinaNet\"", joined.SSID);
        assertEquals(joined.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        WifiUtil.getInstance().StopScan();
    }
}
