package com.sysaren.linkme.lib.biswifi.module.luck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysaren.linkme.lib.biswifi.StandIn;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.password.PasswordMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LuckManagerTest {

    private final LuckManager luck = LuckManager.getInstance();

    @Before
    public void setUp() {
        StandIn.server();
        AccountManager.getInstance().setGuestToken("");
        AccountManager.getInstance().setDeviceId("dev-1");
        AccountManager.getInstance().setSessionId("s-1");
        PasswordMgr.getInstance().setAllowPutSharePassword(true);
        luck.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        luck.release();
    }

    /** Shares a password through the library, so the stand-in holds it for the ssid. */
    private static void share(String ssid, String bssid, String pwd) throws InterruptedException {
        WItem item = new WItem(ssid, bssid);
        item.security = WItem.SECURITY_PSK;
        final CountDownLatch done = new CountDownLatch(1);
        PasswordMgr.getInstance().putSharePassword(item, pwd, new PasswordMgr.PutPwdCallback() {
            @Override public void onPutPwdFail(int code, String message) { }
            @Override public void onPutPwdSuccess() { done.countDown(); }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static WItem item(String ssid, String bssid, WifiType type) {
        WItem item = new WItem(ssid, bssid);
        item.wifiType = type;
        return item;
    }

    @Test
    public void luckPasswordsAreFetchedStoredAndQueried() throws Exception {
        share("Mall", "aa:00:00:00:00:01", "mall-1");
        share("Mall", "aa:00:00:00:00:02", "mall-2");
        share("Shop", "aa:00:00:00:00:03", "shop-1");
        luck.update(Arrays.asList(item("Mall", "aa:00:00:00:00:09", WifiType.TestShared),
                item("Shop", "aa:00:00:00:00:03", WifiType.Shared)));
        StandIn.await(() -> luck.query("Mall", "aa:00:00:00:00:09", 10).size() == 2);

        List<String> pwds = new ArrayList<>();
        for (LuckPasswordEntry entry : luck.query("Mall", "aa:00:00:00:00:09", 10)) {
            pwds.add(PasswordMgr.getInstance().decodePassword(entry.password, entry.pwdEncode));
            assertEquals("aa:00:00:00:00:09", entry.bssid);
        }
        pwds.sort(null);
        assertEquals(Arrays.asList("mall-1", "mall-2"), pwds);
        assertEquals(1, luck.query("Mall", "aa:00:00:00:00:09", 1).size());
        assertEquals(0, luck.query("Shop", "aa:00:00:00:00:03", 10).size());
    }

    /** The database outlives a test, so each test has its own ssids. */
    @Test
    public void failedFetchStoresNothingAndFreshSsidsAreNotFetchedAgain() throws Exception {
        share("Hall", "aa:00:00:00:00:01", "hall-1");
        share("Park", "aa:00:00:00:00:05", "park-1");
        AccountManager.getInstance().setSessionId("");
        luck.update(Arrays.asList(item("Hall", "aa:00:00:00:00:09", WifiType.TestShared)));
        Thread.sleep(500);
        assertEquals(0, luck.query("Hall", null, 10).size());

        AccountManager.getInstance().setSessionId("s-1");
        luck.update(Arrays.asList(item("Hall", "aa:00:00:00:00:09", WifiType.TestShared)));
        StandIn.await(() -> luck.query("Hall", null, 10).size() == 1);
        share("Hall", "aa:00:00:00:00:02", "hall-2");
        luck.update(Arrays.asList(item("Hall", "aa:00:00:00:00:09", WifiType.TestShared),
                item("Park", "aa:00:00:00:00:05", WifiType.TestShared)));
        StandIn.await(() -> luck.query("Park", null, 10).size() == 1);
        assertEquals(1, luck.query("Hall", null, 10).size());
    }
}
