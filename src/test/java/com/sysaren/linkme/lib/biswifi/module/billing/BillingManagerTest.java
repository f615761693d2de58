package com.sysaren.linkme.lib.biswifi.module.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sysaren.linkme.lib.biswifi.StandIn;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.net.ManagersStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BillingManager billing = BillingManager.getInstance();

    /** Records uploaded by earlier tests to the shared stand-in. */
    private static int seen;

    @Before
    public void setUp() throws Exception {
        StandIn.server();
        seen = ManagersStandIn.billingRecords().size();
        AccountManager.getInstance().setGuestToken("");
        AccountManager.getInstance().setDeviceId("dev-1");
        AccountManager.getInstance().setUserId("u-1");
        connectWifi("Shop-A");
    }

    private void connectWifi(String ssid) throws Exception {
        // WifiUtils keeps the first WifiManager it gets; a test has its own
        Field cached = WifiUtils.class.getDeclaredField("wifiManager");
        cached.setAccessible(true);
        cached.set(null, app.getSystemService(Context.WIFI_SERVICE));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Hands each started service intent to BillingService, as the system would. */
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(new ComponentName(app, BillingService.class), intent.getComponent());
            Robolectric.buildService(BillingService.class, intent).create().get().onHandleIntent(intent);
        }
    }

    /** The alarm firing: the receiver starts the service with the heartbeat action. */
    private void fireHeartbeat() {
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        new BillingReceiver().onReceive(app, new Intent(app, BillingReceiver.class)
                .setAction(BillingReceiver.ACTION_CONNECTING_BILLING));
        runServices();
    }

    private static List<String> statuses() {
        List<String> list = new ArrayList<>();
        List<Map<String, Object>> records = ManagersStandIn.billingRecords();
        for (Map<String, Object> record : records.subList(seen, records.size())) {
            list.add(record.get("ssid") + ":" + record.get("status"));
        }
        return list;
    }

    private boolean alarmSet() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null;
    }

    private static WItem item(String ssid) {
        WItem item = new WItem(ssid, "aa:bb:cc:00:00:01");
        item.appId = "10018";
        return item;
    }

    @Test
    public void billingStartsBeatsAndStopsBeforeLogOff() throws Exception {
        AccountManager.getInstance().setSessionId("s-1");
        billing.startBilling(app, item("Shop-A"), null, null);
        runServices();
        StandIn.await(() -> statuses().equals(List.of("Shop-A:1")));
        assertEquals("u-1", ManagersStandIn.billingRecords().get(seen).get("userId"));

        fireHeartbeat();
        StandIn.await(() -> statuses().equals(List.of("Shop-A:1", "Shop-A:2")));

        // as WiFiSdk.logout: billing stops, then the account logs out before the service runs
        billing.stopBilling(app);
        AccountManager.getInstance().logout();
        runServices();
        StandIn.await(() -> statuses().equals(List.of("Shop-A:1", "Shop-A:2", "Shop-A:3")));
        assertTrue(!alarmSet());
    }

    @Test
    public void refusedRecordsAreKeptAndALostConnectionStops() throws Exception {
        AccountManager.getInstance().setSessionId("");
        billing.startBilling(app, item("Shop-A"), null, null);
        runServices();
        Thread.sleep(500);
        assertEquals(List.of(), statuses());

        AccountManager.getInstance().setSessionId("s-2");
        connectWifi("Elsewhere");
        fireHeartbeat();
        StandIn.await(() -> statuses().equals(List.of("Shop-A:1", "Shop-A:3")));
        assertTrue(!alarmSet());

        // where the system refuses to start the service, the action is handled anyway
        connectWifi("Shop-B");
        Context refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("not allowed to start service");
            }
        };
        billing.startBilling(refusing, item("Shop-B"), null, null);
        StandIn.await(() -> statuses().size() == 3);
        billing.stopBilling(refusing);
        StandIn.await(() -> statuses().equals(List.of("Shop-A:1", "Shop-A:3", "Shop-B:1", "Shop-B:3")));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
