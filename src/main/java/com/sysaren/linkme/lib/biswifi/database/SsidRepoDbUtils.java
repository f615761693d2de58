/*
 * Keeps the ssid_repo table, a local store of hotspot records identified by an ssid and bssid
 * pair, and converts SsidRepo objects to and from its rows. Lookups and single deletes match both
 * columns, bssid without regard to letter case because of its column collation. removeAllItems and
 * insertAllItems work on the whole table, the latter inside one transaction. Every method reaches
 * the shared database via DbManager and logs failures instead of throwing.
 */
package com.sysaren.linkme.lib.biswifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sysaren.linkme.lib.biswifi.module.repo.SsidRepo;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.util.List;

/**
 * 热点知识库<br>
 * <tt>ssid_repo</tt>：<br>
 * <ul>
 * <li><tt>ssid</tt>(ssid)</li>
 * <li><tt>bssid</tt>(bssid)</li>
 * </ul>
 *
 */
public class SsidRepoDbUtils {

    private static ContentValues toContentValues(SsidRepo entry) {
        ContentValues values = new ContentValues();
        values.put("ssid", entry.ssid);
        values.put("bssid", entry.bssid);
        values.put("appid", entry.appId);
        values.put("shkey", entry.shKey);
        values.put("pwd", entry.pwd);
        values.put("pwd_enc", entry.pwdEncode);
        values.put("gbd_heavy", entry.gbdHeavy);
        values.put("gbd_score", entry.gbdScore);
        values.put("gbd_extra", entry.gbdExtra);
        // modified_time is stamped when the values are built, not taken from entry, and toSsidRepo
        // does not read it back.
        values.put("modified_time", TimeUtils.currentTimeMillis());
        return values;
    }

    /**
     * Any exception during the column reads discards the whole object and returns null.
     */
    private static SsidRepo toSsidRepo(Cursor cursor) {
        SsidRepo ssid = null;
        try {
            ssid = new SsidRepo();
            ssid.ssid = cursor.getString(cursor.getColumnIndex("ssid"));
            ssid.bssid = cursor.getString(cursor.getColumnIndex("bssid"));
            ssid.appId = cursor.getString(cursor.getColumnIndex("appid"));
            ssid.shKey = cursor.getString(cursor.getColumnIndex("shkey"));
            ssid.pwd = cursor.getString(cursor.getColumnIndex("pwd"));
            ssid.pwdEncode = cursor.getString(cursor.getColumnIndex("pwd_enc"));
            ssid.gbdHeavy = cursor.getString(cursor.getColumnIndex("gbd_heavy"));
            ssid.gbdScore = cursor.getDouble(cursor.getColumnIndex("gbd_score"));
            ssid.gbdExtra = cursor.getString(cursor.getColumnIndex("gbd_extra"));

        } catch (Exception e) {
            e.printStackTrace();
            ssid = null;
        }
        return ssid;
    }

    private static SQLiteDatabase getDatabase(Context context) {
        return DbManager.getInstance(context).getDatabase();
    }

    private static SQLiteDatabase openDatabase(Context context) {
        return DbManager.getInstance(context).getDatabase();
    }

    public static SsidRepo getItemByBssid(Context context, String ssidName, String bssid) {
        Cursor cursor = null;
        try {
            // Example: ssid Cafe with bssid aa:bb:cc:dd:ee:ff matches a row stored as Cafe and
            // AA:BB:CC:DD:EE:FF, but not one whose ssid is stored as cafe.
            cursor = getDatabase(context).query("ssid_repo", null, "ssid=? AND bssid=?",
                    new String[]{ ssidName, bssid}, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    // The first row that converts is returned; rows that fail to convert are
                    // stepped over.
                    SsidRepo entry = toSsidRepo(cursor);
                    if (entry != null) {
                        return entry;
                    } else {
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            WLogger.warn("DBSsidRepoUtils", "getItemByBssid fail.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static void removeAllItems(Context context) {
        try {
            // A null where-clause deletes every row in the table.
            openDatabase(context).delete("ssid_repo", null, null);
        } catch (Exception e) {
            WLogger.warn("DBSsidRepoUtils", "removeAllItems fail.", e);
        }
    }

    public static void insertAllItems(Context context, List<SsidRepo> list) {
        SQLiteDatabase db = openDatabase(context);
        try {
            db.beginTransaction();
            // A null list throws here, inside the try, so the error is logged and the transaction
            // ends without being marked successful.
            for (SsidRepo item : list) {
                if (item != null) {
                    // insert returns -1 for a rejected row instead of throwing, so that row is
                    // skipped and the others still commit.
                    db.insert("ssid_repo", null, toContentValues(item));
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            WLogger.warn("DBSsidRepoUtils", "insertAllItems fail.", e);
        } finally {
            db.endTransaction();
        }
    }

    public static int removeItemById(Context context, String ssidName, String bssid) {
        int ret = -1;
        try {
            // Returns the number of deleted rows, 0 when none match, or -1 if the delete throws;
            // bssid is compared ignoring case, as in getItemByBssid.
            ret = openDatabase(context).delete("ssid_repo", "ssid=? AND bssid=?",
                    new String[]{ ssidName, bssid});
        } catch (Exception e) {
            WLogger.warn("DBSsidRepoUtils", "removeItemById fail.", e);
        }
        return ret;
    }

}
