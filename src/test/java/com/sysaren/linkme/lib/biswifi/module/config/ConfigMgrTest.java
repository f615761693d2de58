package com.sysaren.linkme.lib.biswifi.module.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.StandIn;
import com.sysaren.linkme.lib.biswifi.module.config.global.GlobalConfig;
import com.sysaren.linkme.lib.biswifi.module.config.global.GlobalConfigMgr;
import com.sysaren.linkme.lib.biswifi.module.config.grade.GradeConfigMgr;
import com.sysaren.linkme.lib.biswifi.module.config.ssid.SsidConfig;
import com.sysaren.linkme.lib.biswifi.module.config.ssid.SsidConfigMgr;
import com.sysaren.linkme.lib.biswifi.store.file.ConfigFileStore;
import com.sysaren.linkme.lib.biswifi.store.prefs.ConfigPrefs;
import com.sysaren.linkme.lib.biswifi.util.JsonUtils;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ConfigMgrTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.server();
    }

    @Test
    public void globalConfigIsLoadedStoredAndReadBack() throws Exception {
        GlobalConfigMgr global = GlobalConfigMgr.getInstance();
        global.init(context);
        // What is kept on disk is the server's encrypted text.
        AtomicReference<GlobalConfig> stored = new AtomicReference<>();
        StandIn.await(() -> {
            stored.set(JsonUtils.fromJson(SecureUtils.decryptDes3(ConfigFileStore.readConfig(context)), GlobalConfig.class));
            return stored.get() != null;
        });

        assertEquals(Arrays.asList("127.0.0.53", "127.0.0.54"), global.getDnsList());
        assertEquals(StandIn.server().getAddress() + "/wsmp/interface?", global.getServerUrl());
        assertEquals(2, global.getCheckNetConfig().type);
        assertEquals("127.0.0.54", stored.get().dns.get(1).dns);
    }

    @Test
    public void gradesAreLoadedPerAppId() throws Exception {
        GradeConfigMgr grades = GradeConfigMgr.getInstance();
        grades.init(context);
        StandIn.await(() -> ConfigPrefs.getGradeUpdateTime(context) != 0);

        assertEquals(2, grades.getGradeType("10018"));
        assertEquals(1, grades.getGradeType("11000"));
        assertEquals(1, grades.getGradeType("99999"));
    }

    @Test
    public void ssidRulesMatchExactlyWithoutCaseAndByRegex() throws Exception {
        SsidConfigMgr ssids = SsidConfigMgr.getInstance();
        ssids.init(context);
        StandIn.await(() -> ssids.getSsidConfig("CMCC-WEB") != null);

        assertNull(ssids.getSsidConfig("cmcc-web"));
        assertEquals("10002", ssids.getSsidConfig("CHINANET").suppliers.get(0).supplier);
        SsidConfig shop = ssids.getSsidConfig("Shop-12");
        assertEquals("3", shop.identifier);
        assertEquals(2, shop.suppliers.size());
        assertEquals(0, shop.suppliers.get(1).status);
        assertNull(ssids.getSsidConfig("Shop-x"));
    }
}
