package com.sysaren.linkme.lib.biswifi.third.fengchuan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickAuthWifiApTest {

    private final List<Integer> loginCodes = new ArrayList<>();
    private final List<Integer> logoutCodes = new ArrayList<>();

    private QuickAuthWifiAp newAp() {
        QuickAuthWifiAp ap = new QuickAuthWifiAp(RuntimeEnvironment.getApplication());
        ap.setListener(new WifiApEvents.Listener() {
            @Override public void onStart() {}
            @Override public void onLoginResult(ErrorCodeException e) { loginCodes.add(e == null ? 0 : e.getCode()); }
            @Override public void onLogoutResult(ErrorCodeException e) { logoutCodes.add(e == null ? 0 : e.getCode()); }
        });
        return ap;
    }

    @Test
    public void loginWithoutCredentialsReports5004() {
        newAp().login(new AuthCredentials());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(5004), loginCodes);
    }

    @Test
    public void logoutWithoutSavedLoginReports5005() {
        newAp().logout(new LogoutRequest());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(5005), logoutCodes);
    }
}
