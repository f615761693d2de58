package com.evtatix.wifisdk.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evtatix.wifisdk.entity.Ap;
import com.evtatix.wifisdk.entity.ApListItme;
import com.evtatix.wifisdk.entity.Nation;
import com.evtatix.wifisdk.entity.ShareWifi;
import com.evtatix.wifisdk.tools.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The SDK's cache, in the database at AuthConstants.databasePath (the tables of DatabaseHelper):
 * key_value holds the encoded local accounts, ap_list the rules of the supported APs and
 * key_wifi the nearby hotspots, each tagged in ci with the number of the refresh that brought it.
 */
public class ApCache {

    private static final String TAG = "ApCache";
    private static ApCache instance = null;

    private final DatabaseHelper helper;

    private ApCache(Context context) {
        helper = new DatabaseHelper(context.getApplicationContext(), AuthConstants.databasePath);
    }

    public static synchronized ApCache getInstance(Context context) {
        if (instance == null) {
            instance = new ApCache(context);
        }
        return instance;
    }

    /**
     * Stores each value under its key, replacing an earlier one. False when the write failed.
     */
    public synchronized boolean saveAccounts(Map<String, String> accounts) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> e : accounts.entrySet()) {
                db.delete("key_value", "key = ?", new String[]{e.getKey()});
                ContentValues values = new ContentValues();
                values.put("key", e.getKey());
                values.put("value", e.getValue());
                db.insertOrThrow("key_value", null, values);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "saveAccounts " + e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the whole AP rule list.
     */
    public synchronized void saveApList(List<ApListItme> items) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("ap_list", null, null);
            for (ApListItme item : items) {
                ContentValues values = new ContentValues();
                values.put("apid", String.valueOf(item.getApid()));
                values.put("apType", String.valueOf(item.getApType()));
                values.put("ssid", JsonUtils.toJson(item.getSsid()));
                values.put("mac", JsonUtils.toJson(item.getMac()));
                values.put("psk", item.getPsk());
                values.put("other", JsonUtils.toJson(item.getSupportLocation()));
                db.insert("ap_list", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized List<ApListItme> getApList() {
        List<ApListItme> items = new ArrayList<ApListItme>();
        Cursor c = helper.getReadableDatabase().query("ap_list", null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                ApListItme item = new ApListItme();
                item.setApid(Integer.parseInt(c.getString(c.getColumnIndexOrThrow("apid"))));
                item.setApType(Integer.parseInt(c.getString(c.getColumnIndexOrThrow("apType"))));
                item.setSsid(list(JsonUtils.<String[]>fromJson(c.getString(c.getColumnIndexOrThrow("ssid")), String[].class)));
                item.setMac(list(JsonUtils.<String[]>fromJson(c.getString(c.getColumnIndexOrThrow("mac")), String[].class)));
                item.setPsk(c.getString(c.getColumnIndexOrThrow("psk")));
                item.setSupportLocation(list(JsonUtils.<Nation[]>fromJson(c.getString(c.getColumnIndexOrThrow("other")), Nation[].class)));
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * Adds the nearby hotspots of refresh number batch. A hotspot already cached (same mac) is
     * replaced.
     */
    public synchronized void addApList(List<ShareWifi> list, int batch) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ShareWifi w : list) {
                db.delete("key_wifi", "mac = ?", new String[]{String.valueOf(w.getMac())});
                ContentValues values = new ContentValues();
                values.put("apid", String.valueOf(w.getApid()));
                values.put("apType", String.valueOf(w.getApType()));
                values.put("ssid", w.getSsid());
                values.put("mac", w.getMac());
                values.put("psk", w.getPsk());
                values.put("security", w.getSecurity());
                values.put("latitude", w.getLatitude());
                values.put("longitude", w.getLongitude());
                values.put("grade", String.valueOf(w.getGrade()));
                values.put("share", String.valueOf(w.getShare()));
                values.put("ci", String.valueOf(batch));
                db.insert("key_wifi", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The cached nearby hotspots whose password a user shared.
     */
    public List<Ap> getKnownAps() {
        return queryAps("share = '1'");
    }

    /**
     * The other cached nearby hotspots.
     */
    public List<Ap> getCachedAps() {
        return queryAps("share <> '1'");
    }

    /**
     * Deletes whole refreshes, oldest first, until at most max hotspots remain. Returns the number
     * of the last refresh deleted, or lastDeleted when none was.
     */
    public synchronized int trimApList(int max, int lastDeleted) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "key_wifi");
        while (count > max) {
            lastDeleted = (int) DatabaseUtils.longForQuery(db, "SELECT MIN(CAST(ci AS INTEGER)) FROM key_wifi", null);
            count -= db.delete("key_wifi", "CAST(ci AS INTEGER) <= ?", new String[]{String.valueOf(lastDeleted)});
        }
        return lastDeleted;
    }

    private synchronized List<Ap> queryAps(String where) {
        List<Ap> aps = new ArrayList<Ap>();
        Cursor c = helper.getReadableDatabase().query("key_wifi", null, where, null, null, null, null);
        try {
            while (c.moveToNext()) {
                Ap ap = new Ap();
                ap.setApid(Integer.parseInt(c.getString(c.getColumnIndexOrThrow("apid"))));
                ap.setApType(Integer.parseInt(c.getString(c.getColumnIndexOrThrow("apType"))));
                ap.setSsid(c.getString(c.getColumnIndexOrThrow("ssid")));
                ap.setBssid(c.getString(c.getColumnIndexOrThrow("mac")));
                ap.setPsk(c.getString(c.getColumnIndexOrThrow("psk")));
                ap.setCapabilities(c.getString(c.getColumnIndexOrThrow("security")));
                aps.add(ap);
            }
        } finally {
            c.close();
        }
        return aps;
    }

    private static <T> List<T> list(T[] array) {
        return array == null ? null : new ArrayList<T>(Arrays.asList(array));
    }
}
