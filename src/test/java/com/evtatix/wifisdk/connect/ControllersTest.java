package com.evtatix.wifisdk.connect;

import static com.evtatix.wifisdk.connect.LocalPortal.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evtatix.wifisdk.common.AuthConstants;
import com.evtatix.wifisdk.controller.WifiAuthController;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.tools.WiFiinPreferences;
import com.sysaren.linkme.lib.biswifi.third.wifiin.MemberBindCallbackAdapter;
import com.sysaren.linkme.lib.biswifi.third.wifiin.WifiCallbackAdapter;
import com.sysaren.linkme.lib.biswifi.third.wifiin.WifiinSdkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


/**
 * The SDK's two controllers as SDK hands them log-ons and cancels, against portals on this
 * machine. SDK itself first calls the native library (wifiin-jni), which is absent, so it answers
 * 2049 before any controller runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JdkSaxXml.class)
public class ControllersTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private LocalPortal portal;

    @Before
    public void setUp() throws Exception {
        portal = new LocalPortal();
        AuthConstants.databasePath = String.format(AuthConstants.databasePath, ctx.getCacheDir().getParent());
    }

    @After
    public void tearDown() {
        portal.stop();
        com.evtatix.wifisdk.common.TimerManager.getInstance().stop();
    }

    @Test
    public void operatorLogOnGoesThroughWifiAuthControllerToChinaNet() throws Exception {
        portal.probe = r -> reply(302, portal.base + "/portal", "");
        portal.route("/portal", r -> reply(200, null, "<!--<?xml version=\"1.0\"?><WISPAccessGatewayParam><Redirect>"
                + "<MessageType>100</MessageType><LoginURL>" + portal.base + "/wispr/login</LoginURL></Redirect>"
                + "</WISPAccessGatewayParam>-->"));
        portal.route("/wispr/login", r -> {
            portal.online = true;
            return reply(200, null, "<?xml version=\"1.0\"?><WISPAccessGatewayParam><AuthenticationReply><MessageType>120"
                    + "</MessageType><ResponseCode>50</ResponseCode><LogoffURL>" + portal.base + "/wispr/logoff</LogoffURL>"
                    + "</AuthenticationReply></WISPAccessGatewayParam>");
        });
        portal.route("/wispr/logoff", r -> {
            portal.online = false;
            return reply(200, null, "bye");
        });
        LocalPortal.onWifi(ctx, "ChinaNet");
        ClientAccount account = new ClientAccount(3, "18912345678", "pw");
        account.setId(9);

        WifiAuthController controller = new WifiAuthController(ctx, null);
        controller.ssid = "ChinaNet";
        controller.apId = 3;
        assertEquals(1005, controller.runAuth(ctx, 3, null, Collections.singletonList(account), true));
        assertEquals(1, WiFiinPreferences.getPreferenceInt(ctx, "AuthAccountType", 0));
        assertEquals(9, WiFiinPreferences.getPreferenceInt(ctx, "AuthAccountId", 0));
        assertEquals("wifiin", WiFiinPreferences.getPreferenceString(ctx, "ChinaNet_auth_class"));

    }

    @Test
    public void aBusinessLogOnByApIdStopsWhenCancelled() {
        AuthCancelToken token = new AuthCancelToken();
        portal.probe = r -> {
            token.cancel();
            return reply(302, portal.base + "/wi2net/Login", "");
        };
        portal.route("/wi2net/Login", r -> reply(200, null, "<form name=\"login\" action=\"/auth\"><input name=\"username\"></form>"));
        ClientAccount account = new ClientAccount(30007, "user", "pw");
        // apId 30007 goes to the Wi2 login, which stops at the next check once the user cancels.
        assertEquals(2053, new BusinessWifiController().connectByApId("", ctx, "Wi2premium", 30007,
                Collections.singletonList(account), "", token, null));
        assertTrue(portal.to("/auth").isEmpty());
    }

    @Test
    public void businessSmsLogOnByApIdAsksForTheCode() throws Exception {
        String page = "<script>getPhoneVerifyCode();checkVerifyCode();</script><form id=\"formp\" action=\"/subway/login\">"
                + "<input name=\"biz_id\" value=\"512\"></form>";
        portal.probe = r -> reply(302, portal.base + "/subway/portal", "");
        portal.route("/subway/portal", r -> reply(200, null, page));
        portal.route("/ajax/getPhoneVerifyCode", r -> reply(200, null, "sent"));
        portal.route("/subway/login", r -> {
            if (r.params.containsKey("phone")) {
                portal.online = true;
                return reply(200, null, "ok");
            }
            return reply(200, null, "2468".equals(r.params.get("code")) ? "1" : "0");
        });
        BusinessWifiController business = new BusinessWifiController();
        // As ConnectTask does once the hotspot is joined: an apId with no login, then the SMS login
        // that marks 40008, which asks for the code.
        business.onSsidPrepared(ctx, "SUBWAY");
        assertEquals(2001, business.connectByApId("", ctx, "SUBWAY", 39999, null, "13800000000", null, null));
        assertEquals(1009, business.connectByApId("", ctx, "SUBWAY", 40008, null, "13800000000", null, null));
        assertEquals("13800000000", portal.to("/ajax/getPhoneVerifyCode").get(0).params.get("phone"));

    }

    @Test
    public void withoutTheNativeLibraryWifiinSdkAnswers2049() {
        List<Integer> codes = new CopyOnWriteArrayList<>();
        WifiinSdkHelper.bindMember(ctx, "13800000000", "guid-1", new MemberBindCallbackAdapter() {
            @Override
            public void onFail(int code, String msg) {
                codes.add(code);
            }
        });
        WifiinSdkHelper.connect(ctx, "tenant", "dev", "02:00:00:00:01:01", "ChinaNet", "", 39.9, 116.4, 0,
                new WifiCallbackAdapter() {
                    @Override
                    public void onConnectError(int code, String msg, String ssid) {
                        codes.add(code);
                    }
                });
        assertEquals(Collections.nCopies(2, 2049), codes);
        assertFalse(WifiinSdkHelper.isBind(ctx, "guid-1"));
    }
}
