package com.evtatix.wifisdk.common;

import android.content.Context;
import android.content.Intent;
import android.net.Network;

import com.evtatix.wifisdk.entity.Address;
import com.evtatix.wifisdk.entity.SwitchClass;
import com.evtatix.wifisdk.jni.JNI;
import com.evtatix.wifisdk.sdknet.NetConnection;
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

    /**
     * The text between the first start and the next end after it, with both delimiters when keep
     * is true; null when either is missing or s is null.
     */
    public static String substringBetween(String s, String start, String end, boolean keep) {
        if (s == null) {
            return null;
        }
        int i = s.indexOf(start);
        int j = i < 0 ? -1 : s.indexOf(end, i + start.length());
        if (j < 0) {
            return null;
        }
        return keep ? s.substring(i, j + end.length()) : s.substring(i + start.length(), j);
    }

    /**
     * A page or reply for one log line: line breaks folded, cut to 500 characters unless full.
     */
    public static String formatForLog(String text, boolean full) {
        if (text == null) {
            return null;
        }
        text = text.replaceAll("\\s*[\\r\\n]+\\s*", " ");
        return full || text.length() <= 500 ? text : text.substring(0, 500) + "...";
    }

    /**
     * Hands a portal page the SDK cannot log on to the host app, to show it (mode "browser"): a
     * broadcast AuthConstants.broadcastAction with extras page, ssid (or the page's URL) and mode.
     */
    public static void openBrowser(Context context, String page, String ssid, String mode) {
        Intent intent = new Intent(AuthConstants.broadcastAction);
        intent.setPackage(context.getPackageName());
        intent.putExtra("page", page);
        intent.putExtra("ssid", ssid);
        intent.putExtra("mode", mode);
        context.sendBroadcast(intent);
    }

    /**
     * 1005 when the network passes the SDK's online probe, else 2024.
     */
    public static int checkNetworkState(Network network) {
        return new NetConnection(network).checkNetworkConnection() > 0 ? 1005 : 2024;
    }

    /**
     * An empty result of a request: the JSON of an empty map.
     */
    public static String emptyResult() {
        return "{}";
    }

    /**
     * The ChinaNet account realms by province: name to the code of wlan.&lt;code&gt;.chntel.com.
     */
    public static String getLocationCodeJson() {
        return "{\"北京\":\"bj\",\"天津\":\"tj\",\"河北\":\"he\",\"山西\":\"sx\",\"内蒙古\":\"nm\","
                + "\"辽宁\":\"ln\",\"吉林\":\"jl\",\"黑龙江\":\"hl\",\"上海\":\"sh\",\"江苏\":\"js\","
                + "\"浙江\":\"zj\",\"安徽\":\"ah\",\"福建\":\"fj\",\"江西\":\"jx\",\"山东\":\"sd\","
                + "\"河南\":\"ha\",\"湖北\":\"hb\",\"湖南\":\"hn\",\"广东\":\"gd\",\"广西\":\"gx\","
                + "\"海南\":\"hi\",\"重庆\":\"cq\",\"四川\":\"sc\",\"贵州\":\"gz\",\"云南\":\"yn\","
                + "\"西藏\":\"xz\",\"陕西\":\"sn\",\"甘肃\":\"gs\",\"青海\":\"qh\",\"宁夏\":\"nx\","
                + "\"新疆\":\"xj\"}";
    }
}
