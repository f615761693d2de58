package com.sysaren.linkme.lib.biswifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sysaren.linkme.lib.biswifi.module.luck.LuckPasswordEntry;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * luck密码<br>
 * <tt>luck_data</tt>: the server's luck passwords per ssid, with the time they were pulled.
 */
public class LuckDbUtils {

    private static SQLiteDatabase getDatabase(Context context) {
        return DbManager.getInstance(context).getDatabase();
    }

    /**
     * 0 when nothing is stored for the ssid.
     */
    public static long getPulledTime(Context context, String ssid) {
        Cursor cursor = null;
        try {
            cursor = getDatabase(context).rawQuery("select max(pulled_time) from luck_data where ssid=?",
                    new String[]{ ssid});
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            WLogger.warn("DBLuckUtils", "getPulledTime fail.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Replaces the rows of every ssid in ssids by the entries, in one transaction.
     */
    public static void saveAll(Context context, List<String> ssids, List<LuckPasswordEntry> entries, long pulledTime) {
        SQLiteDatabase db = getDatabase(context);
        try {
            db.beginTransaction();
            for (String ssid : ssids) {
                db.delete("luck_data", "ssid=?", new String[]{ ssid});
            }
            for (LuckPasswordEntry entry : entries) {
                ContentValues values = new ContentValues();
                values.put("ssid", entry.ssid);
                values.put("\"key\"", entry.key);
                values.put("pwd", entry.password);
                values.put("pwd_enc", entry.pwdEncode);
                values.put("created_time", entry.createdTime);
                values.put("pulled_time", pulledTime);
                db.insert("luck_data", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            WLogger.warn("DBLuckUtils", "saveAll fail.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * At most limit entries of the ssid, newest first.
     */
    public static List<LuckPasswordEntry> query(Context context, String ssid, int limit) {
        List<LuckPasswordEntry> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getDatabase(context).query("luck_data", new String[]{ "ssid", "\"key\"", "pwd", "pwd_enc", "created_time"},
                    "ssid=?", new String[]{ ssid}, null, null, "created_time desc", String.valueOf(limit));
            while (cursor.moveToNext()) {
                LuckPasswordEntry entry = new LuckPasswordEntry();
                entry.ssid = cursor.getString(0);
                entry.key = cursor.getString(1);
                entry.password = cursor.getString(2);
                entry.pwdEncode = cursor.getString(3);
                entry.createdTime = cursor.getLong(4);
                list.add(entry);
            }
        } catch (Exception e) {
            WLogger.warn("DBLuckUtils", "query fail.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
