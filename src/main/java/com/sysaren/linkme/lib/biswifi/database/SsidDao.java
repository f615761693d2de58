/*
 * Stores Wi-Fi access point records in the "ssid" table, one row per ssid and bssid pair, mapping
 * WItem fields to columns on write and back to WItem objects on read. saveItem checks whether the
 * pair already exists and then inserts or updates. Each insert and update stamps modified_time
 * with the current time, and removeExpired and both limit methods use that value to pick which
 * rows to delete. Most methods log failures and return null, false, an empty list or -1 instead of
 * throwing. Reads and writes go through the same DbManager database.
 */
package com.sysaren.linkme.lib.biswifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SsidDao {
    private static final String TAG = "DBSsidUtils";

    /**
     * Deletes every row with this ssid, whatever its bssid, and returns the number of rows
     * removed, or -1 if the delete threw.
     */
    public static int removeById(Context context, String ssid) {
        try {
            String where = "ssid=?";
            String[] whereArgs = { ssid };
            return getWriteDatabase(context).delete("ssid", where, whereArgs);
        } catch (Exception e) {
            WLogger.warn(TAG, "removeItemById fail.", e);
        }
        return -1;
    }

    /**
     * Maps a WItem onto column values for insert or update. pwd_correct is stored as 1 or 0, and
     * modified_time is set to now on every call, so each save resets the row's age for expiry and
     * limit pruning.
     */
    private static ContentValues toContentValues(WItem item) {
        ContentValues values = new ContentValues();
        values.put("ssid", item.ssid);
        values.put("bssid", item.bssid);
        values.put("appid", item.appId);
        values.put("shkey", item.shKey);
        values.put("pwd", item.pwd);
        values.put("pwd_enc", item.pwdEncode);
        values.put("shop_id", item.shopId);
        values.put("shop_name", item.shopName);
        values.put("shop_userid", item.shopUserId);
        values.put("shop_apnum", item.shopApNum);
        values.put("pwd_correct", Integer.valueOf(item.isPwdCorrect ? 1 : 0));
        values.put("source", item.source);
        values.put("gbd_heavy", item.gbdHeavy);
        values.put("gbd_score", Double.valueOf(item.gbdScore));
        values.put("gbd_extra", item.gbdExtra);
        values.put("last_connect_status", item.lastConnectStatus);
        values.put("last_connect_time", item.lastConnectTime);
        values.put("modified_time", Long.valueOf(TimeUtils.currentTimeMillis()));
        return values;
    }

    /**
     * Returns the first row for this ssid and bssid pair that readItem can parse. Returns null
     * when there is no such row, no row can be read, or the query throws.
     */
    public static WItem getItemById(Context context, String ssid, String bssid) {
        Cursor cursor;
        WItem item;

        WItem result = null;
        cursor = null;

        try {
            String where = "ssid=? AND bssid=?";
            String[] whereArgs = { ssid, bssid };
            cursor = getReadDatabase(context).query("ssid", null, where, whereArgs, null, null, null, null);
            if (cursor != null) {
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop is
                // skipped and null is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    item = readItem(cursor);
                    if (item != null) {
                        result = item;
                        break;
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            WLogger.warn(TAG, "getItemById fail.", e);
        } finally {
            // Closing in finally releases the cursor on both the normal and the failing path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds a WItem from the cursor's current row. getColumnIndex gives -1 for a missing column,
     * and the read error that follows is caught like any other, so the method returns null and the
     * callers skip that row.
     */
    private static WItem readItem(Cursor cursor) {
        WItem item;

        item = null;
        try {
            String ssid = cursor.getString(cursor.getColumnIndex("ssid"));
            String bssid = cursor.getString(cursor.getColumnIndex("bssid"));
            item = new WItem(ssid, bssid);
            item.appId = cursor.getString(cursor.getColumnIndex("appid"));
            // The type is derived from appid rather than stored. paSupport is set only when that
            // type is supported; otherwise it keeps the WItem default.
            item.wifiType = WifiType.fromAppId(item.appId);
            if (WifiType.isSupport(item.wifiType)) {
                item.paSupport = WItem.PA_SUPPORTED_TRUE;
            }

            item.shKey = cursor.getString(cursor.getColumnIndex("shkey"));
            item.pwd = cursor.getString(cursor.getColumnIndex("pwd"));
            item.pwdEncode = cursor.getString(cursor.getColumnIndex("pwd_enc"));

            item.shopId = cursor.getString(cursor.getColumnIndex("shop_id"));
            item.shopName = cursor.getString(cursor.getColumnIndex("shop_name"));
            item.shopUserId = cursor.getString(cursor.getColumnIndex("shop_userid"));
            item.shopApNum = cursor.getString(cursor.getColumnIndex("shop_apnum"));
            // Only a stored 1 reads back as true, matching the 1 or 0 that toContentValues writes.
            item.isPwdCorrect = cursor.getInt(cursor.getColumnIndex("pwd_correct")) == 1;
            item.source = cursor.getString(cursor.getColumnIndex("source"));

            item.gbdHeavy = cursor.getString(cursor.getColumnIndex("gbd_heavy"));
            item.gbdScore = cursor.getDouble(cursor.getColumnIndex("gbd_score"));
            item.gbdExtra = cursor.getString(cursor.getColumnIndex("gbd_extra"));

            item.lastConnectStatus = cursor.getInt(cursor.getColumnIndex("last_connect_status"));
            item.lastConnectTime = cursor.getLong(cursor.getColumnIndex("last_connect_time"));
        } catch (Exception e) {
            e.printStackTrace();
            item = null;
        }

        return item;
    }

    /**
     * Collects every readable row whose appid equals one of the three carrier type ids. The list
     * is empty, never null, when nothing matches or the query fails.
     */
    public static List<WItem> getItemsOfCarrier(Context context) {
        List<WItem> items = new ArrayList<WItem>();

        Cursor cursor = null;
        try {
            String where = "appid=? OR appid=? OR appid=?";
            String[] whereArgs = { WifiType.ChinaNet.getId(), WifiType.Cmcc.getId(), WifiType.ChuLian.getId() };
            cursor = getReadDatabase(context).query("ssid", null, where, whereArgs, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    WItem item = readItem(cursor);
                    if (item != null) {
                        items.add(item);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            WLogger.warn(TAG, "getItemsOfCarrier fail.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    public static void saveItem(Context context, WItem item) {
        // Rows are keyed by ssid and bssid together. If the existence check fails it reports
        // false, so an insert is attempted. item must not be null, because its fields are read
        // before any try block.
        if (!isItemExist(context, item.ssid, item.bssid)) {
            try {
                ContentValues values = toContentValues(item);
                getWriteDatabase(context).insert("ssid", null, values);
            } catch (Exception e) {
                WLogger.warn(TAG, "insert item fail.", e);
            }
            return;
        }
        try {
            ContentValues values = toContentValues(item);
            getWriteDatabase(context).update("ssid", values, "ssid=? AND bssid=?", new String[] { item.ssid, item.bssid });
        } catch (Exception e) {
            WLogger.warn(TAG, "update item fail.", e);
        }
    }

    public static int removeExpired(Context context) {
        try {
            // entries not modified within the last three days
            long removeTime = TimeUtils.currentTimeMillis() - 259200000L;
            // The cutoff is now minus 259,200,000 ms (3 × 24 × 60 × 60 × 1000). Rows strictly
            // older than the cutoff are deleted and their count is returned, or -1 on failure.
            String where = "modified_time<?";
            String[] whereArgs = { String.valueOf(removeTime) };

            return getWriteDatabase(context).delete("ssid", where, whereArgs);
        } catch (Exception e) {
            WLogger.warn(TAG, "removeExpireItems fail.", e);
        }
        return -1;
    }

    /**
     * getReadDatabase runs outside the try, so a failure to open the database propagates. A
     * failing query is logged and reported as not existing.
     */
    private static boolean isItemExist(Context context, String ssid, String bssid) {
        Cursor cursor = null;
        boolean isExist = false;
        SQLiteDatabase database = getReadDatabase(context);
        try {
            String where = "ssid=? AND bssid=?";
            String[] whereArgs = { ssid, bssid };
            cursor = database.query("ssid", null, where, whereArgs, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    isExist = true;
                }
            }
        } catch (Exception e) {
            WLogger.warn(TAG, "isItemExist fail.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExist;
    }

    // Keeps only the 2000 most recently modified entries.
    public static void removeOverLimit(Context context) {
        try {
            // The inner query ranks all rows newest first and skips the first 2000, using the
            // total row count as the limit so all remaining rows are returned. With 2500 rows it
            // yields the bssids of the 500 oldest.
            StringBuilder sbFindLessBssid = new StringBuilder();
            sbFindLessBssid.append("select bssid from ssid order by modified_time desc ");

            sbFindLessBssid.append(" limit ");
            sbFindLessBssid.append("(select count(bssid) from ssid)");
            sbFindLessBssid.append(" offset 2000 ");

            StringBuilder sbDelWhere = new StringBuilder();
            sbDelWhere.append("delete from ssid where");
            // The count guard makes the statement do nothing at 2000 rows or fewer. Rows are
            // matched by bssid alone, so any row that shares a listed bssid is also removed.
            sbDelWhere.append(" (select count(bssid) from ssid) > 2000");
            sbDelWhere.append(" and bssid in (");
            sbDelWhere.append(sbFindLessBssid.toString());
            sbDelWhere.append(")");

            getWriteDatabase(context).execSQL(sbDelWhere.toString());
        } catch (Exception e) {
            WLogger.warn(TAG, "removeLimitItems fail.", e);
        }
    }

    // Removes entries beyond the 200 most recent once the shop entry count exceeds 200.
    public static void removeOverLimitShopItems(Context context) {
        try {
            // Counts shop rows: those whose appid equals the ShangHu id, which is spliced into the
            // SQL text as written, or starts with 11.
            String subWhere = "(select count(bssid) from ssid where appid = " + WifiType.ShangHu.getId() + " or appid like '11%')";

            StringBuilder sbFind = new StringBuilder();
            // This ranking covers the whole table, not only shop rows. It orders all rows newest
            // first, skips 200 and takes as many rows as there are shop rows. With 1000 rows, 250
            // of them shop rows, it lists the bssids ranked 201 to 450, whatever their appid.
            sbFind.append("select bssid from ssid order by modified_time desc ");

            sbFind.append(" limit ");
            sbFind.append(subWhere);
            sbFind.append(" offset 200 ");

            StringBuilder sbDelWhere = new StringBuilder();
            sbDelWhere.append("delete from ssid where ");
            // Nothing is deleted unless the shop row count exceeds 200.
            sbDelWhere.append(subWhere + " > 200");
            sbDelWhere.append(" and bssid in (");
            sbDelWhere.append(sbFind.toString());
            sbDelWhere.append(")");

            getWriteDatabase(context).execSQL(sbDelWhere.toString());
        } catch (Exception e) {
            WLogger.warn(TAG, "removeLimitShopItems fail.", e);
        }
    }

    /**
     * Both accessors return the same DbManager database; the split into read and write exists in
     * name only.
     */
    private static SQLiteDatabase getReadDatabase(Context context) {
        return DbManager.getInstance(context).getDatabase();
    }

    private static SQLiteDatabase getWriteDatabase(Context context) {
        return DbManager.getInstance(context).getDatabase();
    }
}
