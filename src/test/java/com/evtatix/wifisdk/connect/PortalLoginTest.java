package com.evtatix.wifisdk.connect;

import static com.evtatix.wifisdk.connect.LocalPortal.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evtatix.wifisdk.connect.chinanet.ChinaNetAuth;
import com.evtatix.wifisdk.connect.jp.Wi2Authenticator;
import com.evtatix.wifisdk.connect.operate.FormBean;
import com.evtatix.wifisdk.connect.smscodeauth.SubwaySmsCodeAuth;
import com.evtatix.wifisdk.entity.Accounts;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.tools.WiFiinPreferences;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The portal logins of connect/ against pages served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JdkSaxXml.class)
public class PortalLoginTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private LocalPortal portal;

    @Before
    public void setUp() throws Exception {
        portal = new LocalPortal();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    private static String wispr(String inner) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WISPAccessGatewayParam>" + inner + "</WISPAccessGatewayParam>";
    }

    private void chinaNetPortal() {
        portal.probe = r -> reply(302, portal.base + "/portal?wlanuserip=10.0.0.2", "");
        portal.route("/portal", r -> reply(200, null, "<html><body><!--" + wispr("<Redirect><MessageType>100</MessageType>"
                + "<ResponseCode>0</ResponseCode><LoginURL>" + portal.base + "/wispr/login</LoginURL>"
                + "<AbortLoginURL>" + portal.base + "/abort</AbortLoginURL></Redirect>") + "--></body></html>"));
        portal.route("/wispr/login", r -> {
            boolean ok = "right".equals(r.params.get("Password"));
            portal.online = ok;
            return reply(200, null, wispr("<AuthenticationReply><MessageType>120</MessageType><ResponseCode>"
                    + (ok ? "50" : "100") + "</ResponseCode><ReplyMessage>" + (ok ? "ok" : "bad password")
                    + "</ReplyMessage><LogoffURL>" + portal.base + "/wispr/logoff</LogoffURL></AuthenticationReply>"));
        });
    }

    private static Accounts account(int id, String name, String password, String region) {
        return new Gson().fromJson("{\"id\":" + id + ",\"account\":\"" + name + "\",\"password\":\"" + password
                + "\",\"authRegion\":\"" + region + "\"}", Accounts.class);
    }

    @Test
    public void chinaNetLogsOnWithTheWisprReplyAndRecordsFailedAccounts() {
        chinaNetPortal();
        LocalPortal.onWifi(ctx, "ChinaNet");
        ChinaNetAuth auth = new ChinaNetAuth(ctx);
        List<Accounts> accounts = Arrays.asList(account(7, "18900000000", "wrong", "北京|广东|火星"),
                account(8, "W61234567890", "right", "上海"));

        // Online after the second account: the probe's check passes, the logoff URL is kept.
        assertEquals(1, auth.login(ctx, "ChinaNet", accounts, null));
        assertTrue(auth.loginSuccess);
        assertEquals(8, auth.getAccountId());
        assertEquals(portal.base + "/wispr/logoff", WiFiinPreferences.getPreferenceString(ctx, "CHINANET_LOGOFF_URL"));

        // The user name takes the realm of the last province of authRegion it knows; W6 accounts use sck.
        List<LocalPortal.Req> posts = portal.to("/wispr/login");
        assertEquals("18900000000@wlan.gd.chntel.com", posts.get(0).params.get("UserName"));
        assertEquals("W61234567890@wlan.sck.chntel.com", posts.get(1).params.get("UserName"));
        // The refused account is reported with the portal's code and message.
        assertEquals(1, auth.getFailedAccounts().size());
        assertEquals("{\"accountId\":7,\"account\":\"18900000000\",\"password\":\"wrong\",\"error\":\"100\",\"msg\":\"bad password\"}",
                new Gson().toJson(auth.getFailedAccounts().get(0)));

        // A portal page without the WISPr parameters: -3, nothing posted.
        portal.online = false;
        portal.probe = r -> reply(302, portal.base + "/plain", "");
        portal.route("/plain", r -> reply(200, null, "<html>welcome</html>"));
        assertEquals(-3, new ChinaNetAuth(ctx).login(ctx, "ChinaNet", accounts, null));
        assertEquals(2, portal.to("/wispr/login").size());
    }

    @Test
    public void aCancelledTokenStopsTheLoginBeforeThePortal() {
        chinaNetPortal();
        AuthCancelToken token = new AuthCancelToken();
        // The user cancels while the probe is under way.
        portal.probe = r -> {
            token.cancel();
            return reply(302, portal.base + "/portal", "");
        };
        assertEquals(-9, new ChinaNetAuth(ctx, token, null).login(ctx, "ChinaNet", Collections.<Accounts>emptyList(), null));
        assertTrue(portal.to("/portal").isEmpty());
        // A business login given a cancelled token makes no request at all.
        portal.requests.clear();
        assertEquals(2053, new Wi2Authenticator().connectWithAccounts(ctx, "Wi2",
                Collections.singletonList(new ClientAccount(1, "u", "p")), token));
        assertTrue(portal.requests.isEmpty());
    }

    @Test
    public void wi2PostsTheFoundFormWithTheAccountAndKeepsTheLogoutUrl() {
        portal.probe = r -> reply(302, portal.base + "/wi2net/Login/1?sid=5", "");
        portal.route("/wi2net/Login", r -> reply(200, null, "<html><form name=\"other\" action=\"/x\"></form>"
                + "<form name=\"login\" method=\"post\" action=\"../auth/login.do\"><input type=\"hidden\" name=\"sid\" value=\"5\">"
                + "<input name=\"username\" value=\"\"><input type=\"password\" name=\"pass\"><input type=\"submit\"></form></html>"));
        portal.route("/wi2net/auth/login.do", r -> reply(302, "/wi2net/Welcome", ""));
        portal.route("/wi2net/Welcome", r -> {
            portal.online = true;
            return reply(200, null, "<button class=\"btn btn-logout\" onClick=\"location.href='/wi2net/Logout/2'\">Logout</button>");
        });
        ClientAccount account = new ClientAccount(1, "user@wi2", "secret");
        account.setId(42);

        assertEquals(1005, new Wi2Authenticator().connectWithAccounts(ctx, "Wi2premium", Collections.singletonList(account), null));
        LocalPortal.Req post = portal.to("/wi2net/auth/login.do").get(0);
        assertEquals("5", post.params.get("sid"));
        assertEquals("user@wi2", post.params.get("username"));
        assertEquals("secret", post.params.get("pass"));
        assertEquals(portal.base + "/wi2net/Logout/2", WiFiinPreferences.getPreferenceString(ctx, "WITWO_LOGOUT_URL"));
        assertEquals(42, WiFiinPreferences.getPreferenceInt(ctx, "AuthAccountId", 0));
    }

    @Test
    public void subwaySmsLoginRunsItsThreeSteps() {
        String url = portal.base + "/subway/portal?gw=1";
        String page = "<script>getPhoneVerifyCode();checkVerifyCode();</script><form id=\"formp\" action=\"/subway/login\">"
                + "<input name=\"biz_id\" value=\"512\"><input name=\"mac\" value=\"aa\"></form>";
        portal.route("/ajax/getPhoneVerifyCode", r -> reply(200, null, "sent"));
        portal.route("/subway/login", r -> {
            if (r.params.containsKey("phone")) {
                portal.online = "aa".equals(r.params.get("mac"));
                return reply(200, null, "ok");
            }
            return reply(200, null, "4321".equals(r.params.get("code")) ? "1" : "0");
        });

        // 1: another portal's page is not taken.
        SubwaySmsCodeAuth auth = new SubwaySmsCodeAuth(ctx);
        assertEquals(2021, auth.connect(ctx, "<html>other</html>", url));
        // 2: the code is asked for with the phone and the form's biz_id; then the SDK waits for it.
        assertEquals(1009, auth.connectWithAuth(ctx, "SUBWAY", "13800000000", page, url, null));
        LocalPortal.Req ask = portal.to("/ajax/getPhoneVerifyCode").get(0);
        assertEquals("13800000000", ask.params.get("phone"));
        assertEquals("512", ask.params.get("biz_id"));
        assertEquals(40008, WiFiinPreferences.getPreferenceInt(ctx, "SMSAUTH_NEXTSTEP_APID", 0));
        // 3: a new instance submits the code, then the stored form with the phone.
        assertEquals(1005, new SubwaySmsCodeAuth(ctx).connectWithFlag(ctx, "13800000000", "4321", true));
        List<LocalPortal.Req> logins = portal.to("/subway/login");
        assertEquals("13800000000", logins.get(logins.size() - 1).params.get("phone"));
    }

    @Test
    public void urlBuilderRulesAsTheLoginsUseThem() {
        // Relative links against the page they were found on.
        assertEquals("http://p.test/a/c.do?x=1", UrlBuilder.resolveUrl("c.do?x=1", "http://p.test/a/b.html"));
        assertEquals("http://p.test/c", UrlBuilder.resolveUrl("../c", "http://p.test/a/b"));
        assertEquals("https://q.test/", UrlBuilder.resolveUrl("https://q.test/", "http://p.test/a"));
        assertNull(UrlBuilder.resolveUrl(null, "http://p.test/"));
        // The page's own redirect: meta refresh first, else a script setting location.
        assertEquals("http://p.test/go?a=1&b=2", UrlBuilder.findRefreshUrl("http://p.test/x",
                "<META HTTP-EQUIV=\"Refresh\" CONTENT=\"0; URL=/go?a=1&amp;b=2\">"));
        assertEquals("http://p.test/next", UrlBuilder.findRefreshUrl("http://p.test/x",
                "<script>window.location.href = 'next';</script>"));
        assertNull(UrlBuilder.findRefreshUrl("http://p.test/x", "<html>plain</html>"));
        // Forms by name or id, else by their action; "" is the first form.
        String html = "<form id=\"f1\" action=\"/one\"><input name=\"a\" value=\"1\"><input value=\"x\"></form>"
                + "<form name=\"f2\" method=\"post\" action=\"/register.do\"><input name=\"b\"></form>";
        FormBean byId = UrlBuilder.findForm(html, "f1");
        assertEquals("/one", byId.getAction());
        assertEquals(Collections.singletonMap("a", "1"), byId.getParams());
        assertEquals("post", UrlBuilder.findForm(html, "f2").getMethod());
        assertEquals("/register.do", UrlBuilder.findForm(html, "register").getAction());
        assertEquals("/one", UrlBuilder.findForm(html, "").getAction());
        assertNull(UrlBuilder.findForm(html, "none"));
        // Query strings and tag attributes.
        assertEquals("a b", UrlBuilder.parseParams("http://p.test/?ssid=a%20b&mac=1").get("ssid"));
        assertEquals(Arrays.asList("/b"), UrlBuilder.getTagAttributes(
                "<a href=\"/a\">x</a><a class=\"k on\" href=\"/b\">y</a>", "a", "class=\"on\"", "href"));
    }
}
