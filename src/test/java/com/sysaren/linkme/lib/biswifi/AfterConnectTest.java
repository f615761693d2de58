package com.sysaren.linkme.lib.biswifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;

import com.sysaren.linkme.lib.biswifi.database.SsidDao;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.card.CardManager;
import com.sysaren.linkme.lib.biswifi.module.netprobe.TrackManager;
import com.sysaren.linkme.lib.biswifi.store.prefs.ConfigPrefs;
import com.sysaren.linkme.lib.net.ManagersStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/** What follows a connect. */
@RunWith(RobolectricTestRunner.class)
public class AfterConnectTest {
    private static final String REPO = "/pawf-core/rest/highqtypkg/v2";

    private static boolean billed(int from, String ssid) {
        for (Map<String, Object> record : ManagersStandIn.billingRecords().subList(from, ManagersStandIn.billingRecords().size())) {
            if (ssid.equals(record.get("ssid")) && "1".equals(record.get("status")) && "4001".equals(record.get("authFlag"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The probes go to fixed outside hosts: the test sees the first probe session scheduled, then
     * leaves the network so that the session, when due, finds the device gone and probes nothing.
     */
    @Test
    public void connectIsStoredBilledTrackedAndRefreshesCardsAndRepository() throws Exception {
        Context app = WifiDevice.app();
        ConnectRig.knownAp("Shop-37", "aa:bb:cc:00:00:37", "10018", "p37", "1");
        // The repository fetch at start fails, so the one after the connect is due.
        StandIn.failWith(REPO, 500);
        try (ConnectRig rig = new ConnectRig()) {
            rig.scan(WifiDevice.ap("Shop-37", "aa:bb:cc:00:00:37", "[WPA2-PSK-CCMP][ESS]", -50));
            rig.until(() -> rig.lib.getItemBySSID("Shop-37").pwd != null, 5);
            rig.run(1.5);
            StandIn.failWith(REPO, 0);
            assertEquals(0, ConfigPrefs.getLastUpdatedTime(app));
            CardManager.getInstance().clearCards();
            int records = ManagersStandIn.billingRecords().size();

            WItem shop = rig.lib.getItemBySSID("Shop-37");
            rig.lib.connect(shop, 5000);
            rig.await("Shop-37:4001 1011/0", 5);
            Field probes = TrackManager.class.getDeclaredField("handler");
            probes.setAccessible(true);
            assertTrue(((Handler) probes.get(TrackManager.getInstance(app))).hasMessages(1));
            WifiDevice.disconnect();

            assertEquals(1, (int) shop.lastConnectStatus);
            assertEquals(1, (int) SsidDao.getItemById(app, "Shop-37", "aa:bb:cc:00:00:37").lastConnectStatus);
            rig.until(() -> CardManager.getInstance().getValidCard(false, "10003") != null, 5);
            rig.until(() -> ConfigPrefs.getLastUpdatedTime(app) > 0, 6);
            rig.until(() -> billed(records, "Shop-37"), 6);
        } finally {
            StandIn.failWith(REPO, 0);
        }
    }
}
