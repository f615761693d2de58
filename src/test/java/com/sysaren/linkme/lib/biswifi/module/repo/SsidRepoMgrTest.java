package com.sysaren.linkme.lib.biswifi.module.repo;

import static org.junit.Assert.assertEquals;

import com.sysaren.linkme.lib.biswifi.StandIn;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SsidRepoMgrTest {

    @Test
    public void repositoryIsDownloadedWithPasswordsUnderTheCacheKey() throws Exception {
        StandIn.server();
        AccountManager.getInstance().setDeviceId("device-1");
        SsidRepoMgr repo = SsidRepoMgr.getInstance();
        repo.init(RuntimeEnvironment.getApplication());
        StandIn.await(() -> repo.getSSIDRepoById("Library", "AA:BB:CC:00:00:03") != null);

        SsidRepo cafe = repo.getSSIDRepoById("Cafe", "aa:bb:cc:00:00:02");
        assertEquals("11000", cafe.appId);
        assertEquals(0.7, cafe.gbdScore, 0);
        assertEquals("v2", cafe.pwdEncode);
        assertEquals("cafe-password", SecureUtils.decryptByVersion(cafe.pwd, cafe.pwdEncode));
    }
}
