package com.sysaren.linkme.lib.biswifi.module.portal;

import static org.junit.Assert.assertEquals;

import com.sysaren.linkme.lib.biswifi.StandIn;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PortalManagerTest {

    private final PortalManager portals = PortalManager.getInstance();

    @Before
    public void setUp() {
        StandIn.server();
        portals.init(RuntimeEnvironment.getApplication());
        AccountManager.getInstance().setGuestToken("");
    }

    /** "ok", or the error code and message. */
    private String refresh(String session) throws Exception {
        AccountManager.getInstance().setSessionId(session);
        AccountManager.getInstance().setSecurityKey("user-1-security-key-0123");
        CompletableFuture<String> result = new CompletableFuture<>();
        portals.refreshPortal(new PortalManager.PortalCallback() {
            @Override
            public void onSuccess() {
                result.complete("ok");
            }

            @Override
            public void onError(int code, String msg) {
                result.complete(code + " " + msg);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void portalsAndTemplatesAreStored() throws Exception {
        assertEquals("ok", refresh("session-1"));

        // connType "B" takes its login script from the template of that key, "A" keeps its own.
        PortalInfo templated = portals.getPortalInfo("20001");
        assertEquals("login({openid},{openKey},{authUrl});", templated.loginJs);
        assertEquals(StandIn.server().getAddress() + "/portal/auth", templated.authUrl);
        assertEquals("own({cardNum});", portals.getPortalInfo("20002").loginJs);
    }

    @Test
    public void expiredSessionIsReported() throws Exception {
        assertEquals("602 session expired", refresh("session-gone"));
    }
}
