package com.sysaren.linkme.lib.biswifi.module.checkap;

import static org.junit.Assert.assertEquals;

import com.sysaren.linkme.lib.biswifi.StandIn;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The AP check: the stand-in's answer to the request, and CheckApManager applying it to the items
 * (as the list's check step and SmartConnector call it).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckApTaskTest {

    @Test
    public void serverAnswersTheAskedItemsWithTheirPasswords() throws Exception {
        StandIn.server();
        AccountManager.getInstance().setDeviceId("device-1");
        CompletableFuture<HttpResult<CheckApResponse>> result = new CompletableFuture<>();
        new CheckApTask(Arrays.asList(new WItem("Shop-1", "aa:bb:cc:00:00:01"), new WItem("Shop-2", "aa:bb:cc:00:00:02"),
                new WItem("Home", "aa:bb:cc:00:00:09")), "check_1", -1, result::complete).exec();

        CheckApResponse response = result.get(10, TimeUnit.SECONDS).getResponse();
        assertEquals(200, response.code());
        assertEquals(1, response.ssids.size());
        CheckApResponse.CheckAp ap = response.ssids.get(0);
        assertEquals("Shop-1", ap.ssid);
        assertEquals(0.8, ap.gbdScore, 0);
        // CheckApManager turns the password to the cache key, as a "v2" password.
        assertEquals("shop-password", SecureUtils.decryptByVersion(SecureUtils.reencryptDes3(ap.pwd, response.keyIndex), "v2"));
    }

    @Test
    public void managerAppliesTheAnswerToTheItems() throws Exception {
        StandIn.server();
        AccountManager.getInstance().setDeviceId("device-1");
        WItem shop = new WItem("Shop-1", "aa:bb:cc:00:00:01");
        WItem home = new WItem("Home", "aa:bb:cc:00:00:09");
        home.gbdScore = 0.5;
        CompletableFuture<String> done = new CompletableFuture<>();
        CheckApManager.getInstance().checkItems(Arrays.asList(shop, home), new CheckApCallback() {
            @Override
            public void onSuccess() {
                done.complete("ok");
            }

            @Override
            public void onFail(int code, String msg) {
                done.complete(code + " " + msg);
            }
        });

        assertEquals("ok", done.get(10, TimeUnit.SECONDS));
        assertEquals(WifiType.ShangHu, shop.wifiType);
        assertEquals(WItem.PA_SUPPORTED_TRUE, shop.paSupport);
        assertEquals("Tea house", shop.shopName);
        assertEquals("shop-password", SecureUtils.decryptByVersion(shop.pwd, shop.pwdEncode));
        assertEquals(0.8, shop.gbdScore, 0);
        // The server said nothing of Home: its quality is unknown again.
        assertEquals(-1, home.gbdScore, 0);
    }
}
