package com.evtatix.wifisdk.common;

import android.content.Context;

import com.evtatix.wifisdk.entity.Address;
import com.evtatix.wifisdk.entity.SwitchClass;
import com.evtatix.wifisdk.jni.JNI;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

/**
 * The SDK's shared helpers. Events are saved through event.EventUtils.saveEvent.
 */
public class CommonUtils {

    /**
     * Encodes with the native cipher (wifiin-jni). flag is false for local storage and true for
     * the server's ?gzip addresses. Without the library this throws UnsatisfiedLinkError.
     */
    public static String encode(String value, boolean flag) {
        return JNI.getInstance().getEncrypt(value, flag);
    }

    /**
     * The reverse of encode, with the same flag.
     */
    public static String decode(String value, boolean flag) {
        return JNI.getInstance().getDecrypt(value, flag);
    }

    /**
     * The stored refresh settings, or the defaults when none are stored. Never null.
     */
    public static SwitchClass getSwitchConfig(Context context) {
        SwitchClass config = JsonUtils.fromJson3(WiFiinPreferences.getPreferenceString(context, "switchConfig"), SwitchClass.class);
        return config != null ? config : new SwitchClass();
    }

    public static void saveSwitchConfig(Context context, SwitchClass config) {
        WiFiinPreferences.setPreferenceString(context, "switchConfig", JsonUtils.toJson3(config));
    }

    /**
     * The user's last address, stored as JSON under "address" by the connect calls; an empty
     * Address when none is stored. Never null.
     */
    public static Address getAddress(Context context) {
        Address address = JsonUtils.fromJson3(WiFiinPreferences.getPreferenceString(context, "address"), Address.class);
        return address != null ? address : new Address();
    }

    /**
     * Great-circle distance in metres between two points given as longitude, latitude.
     */
    public static double distance(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
