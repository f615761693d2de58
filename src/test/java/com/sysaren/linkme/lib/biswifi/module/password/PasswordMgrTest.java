package com.sysaren.linkme.lib.biswifi.module.password;

import static org.junit.Assert.assertEquals;

import com.sysaren.linkme.lib.biswifi.StandIn;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PasswordMgrTest {

    private final PasswordMgr mgr = PasswordMgr.getInstance();
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);

    @Before
    public void logOn() {
        StandIn.server();
        AccountManager.getInstance().setGuestToken("");
        AccountManager.getInstance().setDeviceId("dev-1");
        AccountManager.getInstance().setSessionId("s-1");
        mgr.setAllowPutSharePassword(true);
        mgr.setAllowPutOpenPassword(false);
    }

    /** The stand-in keys a shared AP by its BSSID. */
    private static WItem sharedItem(String ssid, String bssid, int security) {
        WItem item = new WItem(ssid, bssid);
        item.security = security;
        item.appId = "11000";
        item.shKey = bssid;
        return item;
    }

    private final PasswordMgr.PutPwdCallback putCallback = new PasswordMgr.PutPwdCallback() {
        @Override public void onPutPwdFail(int code, String message) { results.add("put fail " + code); }
        @Override public void onPutPwdSuccess() { results.add("put ok"); }
    };

    private final PasswordMgr.GetPwdCallback getCallback = new PasswordMgr.GetPwdCallback() {
        @Override public void onGetPwdFail(int code, String message) { results.add("get fail " + code); }
        @Override public void onGetPwdSuccess(String pwd, String pwdEncode) {
            results.add(pwdEncode + " " + mgr.decodePassword(pwd, pwdEncode));
        }
    };

    private String next() throws InterruptedException {
        String result = results.poll(5, TimeUnit.SECONDS);
        return result == null ? "timeout" : result;
    }

    @Test
    public void putPasswordIsFetchedAndDecoded() throws Exception {
        WItem item = sharedItem("Cafe", "aa:bb:cc:dd:ee:01", WItem.SECURITY_PSK);
        mgr.putSharePassword(item, "cafe-pass", putCallback);
        assertEquals("put ok", next());
        mgr.getSharePassword(item, 0, getCallback);
        assertEquals("v2 cafe-pass", next());
    }

    @Test
    public void reportedWrongPasswordIsNoLongerServedToGuests() throws Exception {
        WItem item = sharedItem("Bar", "aa:bb:cc:dd:ee:02", WItem.SECURITY_PSK);
        mgr.putSharePassword(item, "bar-pass", putCallback);
        assertEquals("put ok", next());
        AccountManager.getInstance().setSessionId("");
        AccountManager.getInstance().setGuestToken("g-1");
        mgr.getSharePassword(item, 0, getCallback);
        assertEquals("v2 bar-pass", next());
        mgr.reportSharePasswordError(item, new PasswordMgr.ReportCallback() {
            @Override public void onReportResult(int code, String message) { results.add("report " + code); }
        });
        assertEquals("report 200", next());
        mgr.getSharePassword(item, 0, getCallback);
        assertEquals("get fail 404", next());
    }

    @Test
    public void putNeedsTheMatchingAllowFlag() throws Exception {
        mgr.putSharePassword(sharedItem("Open", "aa:bb:cc:dd:ee:03", WItem.SECURITY_NONE), "x", putCallback);
        assertEquals("put fail -1", next());
        mgr.setAllowPutSharePassword(false);
        mgr.putSharePassword(sharedItem("Home", "aa:bb:cc:dd:ee:04", WItem.SECURITY_PSK), "x", putCallback);
        assertEquals("put fail -1", next());
        mgr.setAllowPutOpenPassword(true);
        mgr.putSharePassword(sharedItem("Open", "aa:bb:cc:dd:ee:03", WItem.SECURITY_NONE), "", putCallback);
        assertEquals("put ok", next());
    }
}
