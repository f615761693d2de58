package com.evtatix.wifisdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evtatix.wifisdk.common.ApCache;
import com.evtatix.wifisdk.common.AuthConstants;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.entity.Ap;
import com.evtatix.wifisdk.entity.ApListItme;
import com.evtatix.wifisdk.entity.ShareWifi;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ServerControllerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void nearbyRefreshIsDueUntilItsTimeOrWhenTheUserMoved() {
        ServerController sc = new ServerController();
        // Nothing stored yet: due, and no last position.
        assertTrue(sc.isNearbyRefreshDue(ctx));
        assertTrue(sc.isLocationStale(ctx, 39.9, 116.4));
        WiFiinPreferences.setPreferenceLong(ctx, "nearbyWifiUpdataTime", System.currentTimeMillis() / 1000 + 3600);
        assertFalse(sc.isNearbyRefreshDue(ctx));

        // A config stored without the radius keeps its default.
        WiFiinPreferences.setPreferenceString(ctx, "switchConfig", "{\"apListVersion\":3}");
        assertEquals(3, CommonUtils.getSwitchConfig(ctx).getApListVersion());
        WiFiinPreferences.setPreferenceString(ctx, "fLatitude", "39.9");
        WiFiinPreferences.setPreferenceString(ctx, "fLongitude", "116.4");
        assertFalse(sc.isLocationStale(ctx, 39.9005, 116.4)); // about 56 m
        assertTrue(sc.isLocationStale(ctx, 39.9, 116.42));    // about 1.7 km

        // distance takes longitude first.
        assertEquals(111195, CommonUtils.distance(0, 0, 0, 1), 1);
        assertEquals(55597, CommonUtils.distance(0, 60, 1, 60), 1);
    }

    @Test
    public void accountUpdateFailsCleanlyWithoutTheNativeLibrary() {
        // An empty version as read back from the preferences file (not the "" literal).
        WiFiinPreferences.setPreferenceString(ctx, "clientAccountsVersion", "");
        assertFalse(new ServerController().updateClientAccounts(ctx));
        assertEquals(0, WiFiinPreferences.getPreferenceLong(ctx, "KEY_UPDATE_LAST_TIME", 0));
    }

    @Test
    public void nearbyApsMatchTheRulesAndTheCacheWhichIsTrimmedOldestFirst() {
        AuthConstants.databasePath = String.format(AuthConstants.databasePath, ctx.getCacheDir().getParent());
        ApCache cache = ApCache.getInstance(ctx);
        cache.saveApList(Arrays.asList(JsonUtils.<ApListItme[]>fromJson(
                "[{\"apid\":30001,\"apType\":2,\"psk\":\"\",\"ssid\":[\"Shop-.*\"],\"mac\":[]}]", ApListItme[].class)));
        cache.addApList(wifis("[{\"apid\":30002,\"apType\":2,\"ssid\":\"Cafe\",\"mac\":\"aa:00:00:00:00:01\",\"share\":1},"
                + "{\"apid\":30003,\"apType\":3,\"ssid\":\"Bar\",\"mac\":\"aa:00:00:00:00:02\"}]"), 1);
        cache.addApList(wifis("[{\"apid\":30005,\"apType\":2,\"ssid\":\"Gym\",\"mac\":\"aa:00:00:00:00:03\"}]"), 2);

        List<Ap> scanned = Arrays.asList(ap("Shop-7", "bb:00:00:00:00:01", "[ESS]"),
                ap("ChinaNet", "bb:00:00:00:00:02", "[ESS]"),
                ap("Cafe", "aa:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]"),
                ap("Bar", "AA:00:00:00:00:02", "[ESS]"),
                ap("Home", "cc:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]"));
        assertEquals(new HashSet<Integer>(Arrays.asList(30001, 3, 30002, 30003)), apids(scanned));

        // Three cached, at most two kept: the first refresh goes whole.
        assertEquals(1, cache.trimApList(2, 0));
        assertEquals(1, cache.trimApList(2, 1));
        assertEquals(new HashSet<Integer>(Arrays.asList(30001, 3)), apids(scanned));
    }

    private Set<Integer> apids(List<Ap> scanned) {
        Set<Integer> ids = new HashSet<Integer>();
        for (Ap ap : new ServerController().filterNearbyAps(ctx, scanned, 39.9, 116.4)) {
            ids.add(ap.getApid());
        }
        return ids;
    }

    private static List<ShareWifi> wifis(String json) {
        return new ArrayList<ShareWifi>(Arrays.asList(JsonUtils.<ShareWifi[]>fromJson(json, ShareWifi[].class)));
    }

    private static Ap ap(String ssid, String bssid, String caps) {
        Ap ap = new Ap();
        ap.setSsid(ssid);
        ap.setBssid(bssid);
        ap.setCapabilities(caps);
        return ap;
    }
}
