package com.sysaren.linkme.lib.biswifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sysaren.linkme.lib.biswifi.entity.GradeType;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.card.CardDetail;
import com.sysaren.linkme.lib.biswifi.module.card.CardManager;
import com.sysaren.linkme.lib.biswifi.module.config.grade.GradeConfigMgr;
import com.sysaren.linkme.lib.biswifi.module.config.ssid.SsidConfigMgr;
import com.sysaren.linkme.lib.biswifi.module.model.decision.DecisionManager;
import com.sysaren.linkme.lib.biswifi.module.password.PasswordMgr;
import com.sysaren.linkme.lib.biswifi.module.portal.PortalManager;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The user (with the Telecom 3A setting, which shapes the cards), passwords: through the
 * contract, on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractUserTest {
    private final ILibBisWifiContract lib = ILibBisWifiContract.Factory.getSingleInstance();
    private final Context app = WifiDevice.app();

    @Before
    public void setUp() throws Exception {
        StandIn.server();
        WifiDevice.reset();
        lib.init(app, WEnv.STG, "prod", "chan");
        lib.setUserDeviceId("dev-1");
        lib.setUserGuestToken("");
        // Whoever an earlier test left logged on.
        lib.userLogOff();
    }

    @After
    public void tearDown() throws Exception {
        lib.release();
        StandIn.settle();
    }

    private static WItem item(String ssid, String bssid, WifiType type, int security) {
        WItem item = new WItem(ssid, bssid);
        item.wifiType = type;
        item.appId = type == WifiType.UnKnown ? null : type.getId();
        item.paSupport = type == WifiType.UnKnown ? WItem.PA_SUPPORTED_UNKNOWN : WItem.PA_SUPPORTED_TRUE;
        item.security = security;
        return item;
    }

    @Test
    public void logOnFetchesTheUsersDataAndLogOffClearsTheCards() throws Exception {
        WItem cmcc = item("CMCC-WEB", "aa:00:00:00:00:03", WifiType.Cmcc, WItem.SECURITY_NONE);
        StandIn.settle();
        // The server's data changes after init: a new SSID, grade, portal and decision model.
        JsonObject data = StandIn.server().data();
        JsonObject saved = data.deepCopy();
        JsonObject ssids = data.getAsJsonObject("ssidConfig");
        ssids.addProperty("lastUpdatedTime", ssids.get("lastUpdatedTime").getAsLong() + 1);
        ssids.getAsJsonArray("ssidList").add(JsonParser.parseString("{\"identifier\":\"9\",\"ssid\":\"Hotel\",\"type\":2,"
                + "\"isSupportWhiteList\":0,\"regex\":\"\",\"supplierList\":[{\"status\":1,\"supplier\":\"10018\"}]}"));
        data.getAsJsonObject("sysConfig").getAsJsonObject("payWiFi").addProperty("10099", "1");
        JsonObject portal = data.getAsJsonObject("portal").getAsJsonArray("portalInfos").get(0).getAsJsonObject().deepCopy();
        portal.addProperty("appid", "20009");
        data.getAsJsonObject("portal").getAsJsonArray("portalInfos").add(portal);
        JsonObject model = data.getAsJsonObject("decisionModel");
        model.addProperty("tag", "model-2");
        model.addProperty("lastUpdatedTime", model.get("lastUpdatedTime").getAsLong() + 1);
        try {
            lib.setSupportTelecom3A(false);
            assertFalse(lib.isReady(cmcc));
            lib.setUserOpenId("open-u1");
            lib.setUserMobile("13800000001");
            lib.setUserRightTime(60000);
            lib.setUserSecurity("user-1-security-key-0123");
            lib.setUserSessionId("session-1");

            StandIn.await(() -> lib.isReady(cmcc));
            // Without 3A a ChinaNet card sent with no type is a plain one.
            assertEquals(CardDetail.CARD_TYPE_NORMAL, CardManager.getInstance().getValidCard(true, "10002").cardList.get(0).getCardType());
            StandIn.await(() -> SsidConfigMgr.getInstance().getSsidConfig("Hotel") != null
                    && GradeConfigMgr.getInstance().getGradeType("10099") == GradeType.GRADE_LV1
                    && PortalManager.getInstance().getPortalInfo("20009") != null
                    && DecisionManager.getInstance().describe().startsWith("dot:model-2,"));

            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
                // earlier billing actions
            }
            lib.userLogOff();
            assertFalse(lib.isReady(cmcc));
            Intent billing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertTrue(billing.getAction().endsWith("billing.action.stop"));
        } finally {
            for (String key : new String[] {"ssidConfig", "sysConfig", "portal", "decisionModel"}) {
                data.add(key, saved.get(key));
            }
            lib.setSupportTelecom3A(true);
        }
    }

    private String put(WItem item, String password) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        lib.putSharePassword(item, password, new PasswordMgr.PutPwdCallback() {
            @Override public void onPutPwdFail(int code, String message) { result.complete("fail " + code); }
            @Override public void onPutPwdSuccess() { result.complete("ok"); }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void passwordsDecodeAndAreSharedWhereAllowed() throws Exception {
        assertEquals("cafe-pw", lib.decodePasswordWithEncode(SecureUtils.encryptDes3Cache("cafe-pw"), "v2"));
        assertEquals("bar-pw", lib.decodePasswordWithEncode(SecureUtils.encryptDes3App("bar-pw"), ""));

        lib.setUserSecurity("user-1-security-key-0123");
        lib.setUserSessionId("session-1");
        WItem tea = item("Tea", "aa:00:00:00:00:21", WifiType.Shared, WItem.SECURITY_PSK);
        tea.shKey = tea.bssid;
        WItem open = item("Plaza", "aa:00:00:00:00:22", WifiType.Shared, WItem.SECURITY_NONE);
        open.shKey = open.bssid;
        lib.setAllowPutSharePassword(false);
        lib.setAllowPutOpenPassword(true);
        assertEquals("fail -1", put(tea, "tea-pw"));
        assertEquals("ok", put(open, ""));
        lib.setAllowPutSharePassword(true);
        lib.setAllowPutOpenPassword(false);
        assertEquals("ok", put(tea, "tea-pw"));
        assertEquals("fail -1", put(open, ""));
    }
}
