package com.sysaren.linkme.lib.biswifi.third.chinamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.chinamobile.app.lib.bl.handler.LoggedInHandler;
import com.chinamobile.app.lib.data.BS;
import com.chinamobile.app.lib.data.EV;
import com.chinamobile.app.lib.data.Resp;
import com.chinamobile.app.lib.logic.ErrorStore;
import com.chinamobile.app.lib.logic.PortalManager;
import com.chinamobile.app.lib.service.WifiStatusService;
import com.chinamobile.app.lib.util.SettingUtility;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.sysaren.linkme.lib.net.CmccPortalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The China Mobile library as MobileConnector drives it, against the CMCC stand-in on this machine.
 * The library starts once per process (ChinaMobileWifiHelper.init), so it keeps the first test's
 * context: the Wi-Fi state is set on BS.getContext().
 */
@RunWith(RobolectricTestRunner.class)
public class ChinaMobileWifiHelperTest {

    private HttpServer server;
    private CmccPortalStandIn portal;
    private String base;
    private final List<Message> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal = CmccPortalStandIn.register(server);
        server.createContext("/home", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        server.createContext("/broken", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("cmcc.wsmpurl", base + "/wsmp/interface?");
        System.setProperty("cmcc.home.url", base + "/cmcc/probe");
        System.setProperty("cmcc.scan.server", base + "/cmcc/");
        System.setProperty("cmcc.ping.host", "127.0.0.1");
        ChinaMobileWifiHelper.init(RuntimeEnvironment.getApplication(), false);
        ChinaMobileWifiHelper.initEnvDefault(null, "CMCC");
        onWifi("CMCC");
        ErrorStore.saveErrors(new ArrayList<EV>());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void logonOnPortalStartsOnlineCheckAndLogoutEndsIt() throws Exception {
        assertEquals(0, ChinaMobileWifiHelper.checkEnv(3, 10000));
        ChinaMobileWifiHelper.logon(handler, "card-1", 60000);
        assertEquals(0, awaitReply().what);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WifiStatusService.class.getName(), started.getComponent().getClassName());
        // Logged on, the portal lets the probe through: an open network.
        assertEquals(2, ChinaMobileWifiHelper.checkEnv(3, 10000));

        ChinaMobileWifiHelper.logout(handler, "card-1", 60000);
        assertEquals(0, awaitReply().what);
        assertEquals(0, ChinaMobileWifiHelper.checkEnv(1, 10000));
    }

    @Test
    public void onlineCheckReportsOfflineWhenThePortalIntercepts() throws Exception {
        ServiceController<WifiStatusService> service = Robolectric.buildService(WifiStatusService.class).create();
        awaitOffline(1, Duration.ofSeconds(2));
        awaitOffline(2, Duration.ofMinutes(2));
        // Started again after two reports, the check reports afresh.
        service.destroy();
        Robolectric.buildService(WifiStatusService.class).create();
        awaitOffline(3, Duration.ofSeconds(2));
    }

    private static void awaitOffline(long reports, Duration after) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(after);
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "cn.10086.wifi.message.offline".equals(i.getAction())).count() == reports);
    }

    @Test
    public void aLogonHandlerKeepsItsOwnPortalAndAccessPoint() throws Exception {
        HashMap<String, String> ap = new HashMap<>();
        ap.put("wlanacname", "standin-ac-01");
        String request = "{\"head\":{\"action\":\"login\",\"vnoCode\":\"PINGAN\"},"
                + "\"body\":{\"custCode\":\"card-1\",\"wlanacname\":\"standin-ac-01\",\"ip\":\"127.0.0.1\"}}";
        Runnable first = new LoggedInHandler(PortalManager.getInstance(), handler, base + "/wsmp/interface?", request, ap,
                "card-1", BS.getContext(), 10000);
        // A second logon, for another portal and access point, is prepared before the first runs.
        new LoggedInHandler(PortalManager.getInstance(), handler, base + "/broken?", request, new HashMap<String, String>(),
                "card-2", BS.getContext(), 10000);
        first.run();
        assertEquals(0, awaitReply().what);
        assertEquals("standin-ac-01", SettingUtility.getWlanacname());
    }

    @Test
    public void wrongSsidAndOpenNetworkAnswerWithoutLogon() throws Exception {
        onWifi("ChinaNet");
        assertEquals(-2, ChinaMobileWifiHelper.checkEnv(1, 10000));
        ChinaMobileWifiHelper.logon(handler, "card-1", 60000);
        assertEquals(-1, awaitReply().what);
        await(() -> hasResult("-1"));

        // No portal on the way: no wlanacname, so the library pings instead of logging on.
        onWifi("CMCC");
        System.setProperty("cmcc.home.url", base + "/home");
        assertEquals(2, ChinaMobileWifiHelper.checkEnv(1, 10000));
        ChinaMobileWifiHelper.logon(handler, "card-1", 60000);
        Message reply = awaitReply();
        Resp resp = JSON.parseObject((String) reply.obj, Resp.class);
        assertEquals(resp.getHead().getRetflag(), String.valueOf(reply.what));
        assertTrue(resp.getReason().startsWith("wlanacname \u4e3a\u7a7a"));
    }

    @Test
    public void refusedLogonIsUploadedAndServerErrorIsStored() throws Exception {
        assertEquals(0, ChinaMobileWifiHelper.checkEnv(1, 10000));
        ChinaMobileWifiHelper.logon(handler, "", 60000);
        assertEquals(1, awaitReply().what);
        await(() -> hasResult("1"));

        ChinaMobileWifiHelper.initEnvDefault(base + "/broken?", "CMCC");
        ChinaMobileWifiHelper.logon(handler, "card-1", 60000);
        assertEquals(1000, awaitReply().what);
        await(() -> {
            List<EV> errors = ErrorStore.getErrors();
            return errors != null && errors.stream().anyMatch(e -> "888".equals(e.errorCode));
        });
    }

    private boolean hasResult(String resultCode) {
        for (JsonObject result : portal.results()) {
            if (resultCode.equals(result.get("resultCode").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private void onWifi(String ssid) throws Exception {
        Context context = BS.getContext();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:01:01");
        shadowOf(info).setMacAddress("02:00:00:00:00:0a");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private Message awaitReply() throws InterruptedException {
        await(() -> !replies.isEmpty());
        return replies.remove(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
