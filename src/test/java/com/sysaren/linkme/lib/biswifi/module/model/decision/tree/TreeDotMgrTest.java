package com.sysaren.linkme.lib.biswifi.module.model.decision.tree;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.StandIn;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.model.decision.DecisionManager;
import com.sysaren.linkme.lib.biswifi.store.prefs.ConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TreeDotMgrTest {

    private static WItem item(String appId, int level, String bssid) {
        WItem item = new WItem("AP", bssid);
        item.appId = appId;
        item.wifiType = WifiType.fromAppId(appId);
        item.level = level;
        return item;
    }

    @Test
    public void bundledOuiTableIsImportedAtInit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TreeOuiMgr.TreeOuiDao.clearAll(context);
        TreeOuiMgr oui = TreeOuiMgr.getInstance();
        oui.init(context);
        StandIn.await(() -> "oui:default".equals(oui.describe()));
        // The asset's wildcard row scores a prefix that has no row.
        assertEquals(0.0, oui.getScore("aa:bb:cc:00:00:01"), 0);
    }

    @Test
    public void downloadedTreeDecidesForSharedAndShopItems() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandIn.server();
        AccountManager.getInstance().setDeviceId("device-1");
        // This test's OUI scores, in the form of the tree_oui asset (which holds only the default row).
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("aa:bb:cc,0.9\n11:22:33,0.1\n".getBytes(StandardCharsets.UTF_8));
        }
        TreeOuiMgr.TreeOuiDao.importTable(context, new GZIPInputStream(new ByteArrayInputStream(gz.toByteArray())));

        DecisionManager decision = DecisionManager.getInstance();
        decision.init(context);
        // This test's own fetch (its time is stored in this test's preferences), not a model an
        // earlier test loaded, which the fetch reloads.
        StandIn.await(() -> ConfigPrefs.getDotLastUpdatedTime(context) > 0
                && decision.describe().startsWith("dot:model-1,"));

        assertEquals(1, decision.evaluate(item("10018", -60, "AA:BB:CC:00:00:01")));
        assertEquals(0, decision.evaluate(item("10018", -60, "11:22:33:00:00:01")));
        assertEquals(0, decision.evaluate(item("10018", -80, "aa:bb:cc:00:00:01")));
        assertEquals(0, decision.evaluate(item("11000", -60, "aa:bb:cc:00:00:01")));
        // Other types keep the level rule.
        assertEquals(1, decision.evaluate(item("10003", -60, "11:22:33:00:00:01")));
    }
}
