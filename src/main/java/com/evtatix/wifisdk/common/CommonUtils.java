package com.evtatix.wifisdk.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Network;

import com.evtatix.wifisdk.entity.Address;
import com.evtatix.wifisdk.entity.Ap;
import com.evtatix.wifisdk.entity.ApListItme;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.entity.SwitchClass;
import com.evtatix.wifisdk.jni.JNI;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.event.EventUtils;
import com.evtatix.wifisdk.tools.WiFiinPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        SwitchClass config = JsonUtils.fromJson(WiFiinPreferences.getPreferenceString(context, "switchConfig"), SwitchClass.class);
        return config != null ? config : new SwitchClass();
    }

    public static void saveSwitchConfig(Context context, SwitchClass config) {
        WiFiinPreferences.setPreferenceString(context, "switchConfig", JsonUtils.toJson(config));
    }

    /**
     * The user's last address, stored as JSON under "address" by the connect calls; an empty
     * Address when none is stored. Never null.
     */
    public static Address getAddress(Context context) {
        Address address = JsonUtils.fromJson(WiFiinPreferences.getPreferenceString(context, "address"), Address.class);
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

    /** The operator hotspots by SSID: apId (all of apType 1). */
    private static final Object[][] OPERATOR_APS = {{"CMCC", 1}, {"ChinaUnicom", 2}, {"ChinaNet", 3}, {"CMCC-edu", 4},
            {"ChinaNet-edu", 6}, {"CMCC-WEB", 7}, {"CSL", 101}, {"@ dtac wifi", 661}, {"   .@  TRUEWIFI", 663},
            {"0000docomo", 811}, {"mobilepoint", 812}};

    /**
     * True when partnerUserId is the user the last member bind stored and the server gave that
     * bind a user id and token.
     */
    public static boolean isBound(Context context, String partnerUserId) {
        return partnerUserId != null && partnerUserId.length() > 0
                && partnerUserId.equals(UserIdProvider.getPartnerUserId(context))
                && UserIdProvider.getUserId(context) > 0 && UserIdProvider.getToken(context).length() > 0;
    }

    /**
     * The hotspot the SDK can log on to under ssid: an operator hotspot (apType 1), else the first
     * rule of the server's hotspot list whose SSID pattern matches; null when none does.
     */
    public static Ap findAp(Context context, String ssid) {
        Ap ap = new Ap();
        ap.setSsid(ssid);
        for (Object[] op : OPERATOR_APS) {
            if (op[0].equals(ssid)) {
                ap.setApid((Integer) op[1]);
                ap.setApType(1);
                return ap;
            }
        }
        List<ApListItme> rules = ApCache.getInstance(context).getApList();
        for (ApListItme rule : rules == null ? new ArrayList<ApListItme>() : rules) {
            for (String pattern : rule.getSsid() == null ? new ArrayList<String>() : rule.getSsid()) {
                if (ssid != null && ssid.matches(pattern)) {
                    ap.setApid(rule.getApid());
                    ap.setApType(rule.getApType());
                    ap.setPsk(rule.getPsk());
                    return ap;
                }
            }
        }
        return null;
    }

    /**
     * The partner's accounts for apId stored by the last account update (ServerController), those
     * for everywhere and those for the user's nation, province and city. Empty when none are
     * stored; the stored lists are decoded with the native cipher.
     */
    public static List<ClientAccount> getClientAccounts(Context context, int apId) {
        Address address = getAddress(context);
        String key = "localAccount_" + apId;
        Map<String, String> stored = loadMap(null);
        List<ClientAccount> accounts = new ArrayList<ClientAccount>();
        for (String k : new String[]{key, key + "1" + address.getNation(), key + "2" + address.getProvince(), key + "3" + address.getCity()}) {
            if (stored.containsKey(k)) {
                List<ClientAccount> list = new Gson().fromJson(decode(stored.get(k), false), new TypeToken<List<ClientAccount>>() {}.getType());
                if (list != null) {
                    accounts.addAll(list);
                }
            }
        }
        return accounts;
    }

    /**
     * The key_value rows of the SDK's database (AuthConstants.databasePath) as a map; empty when
     * key is given and no row has it.
     */
    public static Map<String, String> loadMap(String key) {
        Map<String, String> map = new HashMap<String, String>();
        SQLiteDatabase db = keyValueDb();
        try {
            Cursor c = db.rawQuery("select key, value from key_value", null);
            while (c.moveToNext()) {
                map.put(c.getString(0), c.getString(1));
            }
            c.close();
        } finally {
            db.close();
        }
        return key == null || map.containsKey(key) ? map : new HashMap<String, String>();
    }

    /**
     * Writes each entry as a key_value row of the SDK's database, replacing an earlier one.
     */
    public static void saveMap(Map<String, String> map) {
        SQLiteDatabase db = keyValueDb();
        try {
            for (Map.Entry<String, String> e : map.entrySet()) {
                db.delete("key_value", "key = ?", new String[]{e.getKey()});
                db.execSQL("insert into key_value(key, value) values(?, ?)", new Object[]{e.getKey(), e.getValue()});
            }
        } finally {
            db.close();
        }
    }

    private static SQLiteDatabase keyValueDb() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AuthConstants.databasePath, null);
        db.execSQL("create table if not exists key_value(key char(64) not null, value text)");
        return db;
    }

    /**
     * True when the next account update time stored by the last update (ms) has come.
     */
    public static boolean needsUpdate(long nextTime) {
        return System.currentTimeMillis() >= nextTime;
    }

    /**
     * Stores the user's nation in the address the requests and reports read.
     */
    public static void setNation(Context context, String nation) {
        JsonObject address = addressJson(context);
        address.addProperty("nation", nation);
        WiFiinPreferences.setPreferenceString(context, "address", address.toString());
    }

    /**
     * Stores where a connect was asked for in the address and saves the event "connectRecord".
     */
    public static void reportConnectRecord(Context context, String ssid, String province, String city,
            String latitude, String longitude, int logic) {
        JsonObject address = addressJson(context);
        address.addProperty("province", province);
        address.addProperty("city", city);
        address.addProperty("latitude", latitude);
        address.addProperty("longitude", longitude);
        WiFiinPreferences.setPreferenceString(context, "address", address.toString());
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("ssid", ssid);
        event.put("province", province);
        event.put("city", city);
        event.put("latitude", latitude);
        event.put("longitude", longitude);
        event.put("logic", logic);
        EventUtils.saveEvent(context, "connectRecord", event);
    }

    private static JsonObject addressJson(Context context) {
        return new Gson().toJsonTree(getAddress(context)).getAsJsonObject();
    }

    /**
     * The SSID a connect reports: ssid, or "未知" when none was given.
     */
    public static String getLastConnectSSID(String ssid, String nation) {
        return ssid == null || ssid.length() == 0 ? "未知" : ssid;
    }

    /**
     * The SMS code a business connect passes on: the caller's, trimmed, or "" for none.
     */
    public static String resolveSmsCode(Context context, String ssid, String smsCode) {
        return smsCode == null ? "" : smsCode.trim();
    }
}
