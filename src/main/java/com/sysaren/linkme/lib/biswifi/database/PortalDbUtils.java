/*
 * Stores portal login settings in the portal table, one PortalInfo per row, matched by appid.
 * toContentValues and toPortalInfo map fields to columns in both directions, and every public
 * method reaches the same database through DbManager. syncPortals is the main entry: for each
 * entry it deletes or upserts depending on status, with insertOrUpdatePortal choosing between
 * insert and update after an isPortalExist query. Errors are logged and surface as null, false or
 * -1 rather than as exceptions.
 */
package com.sysaren.linkme.lib.biswifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sysaren.linkme.lib.biswifi.module.portal.PortalInfo;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.util.Iterator;
import java.util.List;

public class PortalDbUtils {
    /**
     * All fourteen non-key columns are written, so an update replaces every stored value of the
     * row, including ones that are null in entry.
     */
    private static ContentValues toContentValues(PortalInfo entry) {
        ContentValues values = new ContentValues();
        values.put("pid", entry.pid);
        values.put("appid", entry.appid);
        values.put("conn_type", entry.connType);
        values.put("auth_url", entry.authUrl);
        values.put("province", entry.province);
        values.put("portal_url", entry.portalUrl);
        values.put("login_success_url", entry.loginSuccUrl);
        values.put("login_fail_url", entry.loginFailUrl);
        values.put("login_js", entry.loginJs);
        values.put("logout_js", entry.logoutJs);
        values.put("is_support_login_js", entry.isSupportLoginJs);
        values.put("is_login_success_js", entry.isLoginSuccJs);
        values.put("is_loginout_success_js", entry.isLogoutSuccJs);
        values.put("status", entry.status);
        return values;
    }

    /**
     * Reads the row the cursor currently points at; any exception during the column reads yields
     * null instead of a half-filled object.
     */
    private static PortalInfo toPortalInfo(Cursor cursor) {
        PortalInfo ssid = null;
        try {
            ssid = new PortalInfo();
            ssid.pid = cursor.getString(cursor.getColumnIndex("pid"));
            ssid.appid = cursor.getString(cursor.getColumnIndex("appid"));
            ssid.connType = cursor.getString(cursor.getColumnIndex("conn_type"));
            ssid.authUrl = cursor.getString(cursor.getColumnIndex("auth_url"));
            ssid.province = cursor.getString(cursor.getColumnIndex("province"));
            ssid.portalUrl = cursor.getString(cursor.getColumnIndex("portal_url"));
            ssid.loginSuccUrl = cursor.getString(cursor.getColumnIndex("login_success_url"));
            ssid.loginFailUrl = cursor.getString(cursor.getColumnIndex("login_fail_url"));
            ssid.loginJs = cursor.getString(cursor.getColumnIndex("login_js"));
            ssid.logoutJs = cursor.getString(cursor.getColumnIndex("logout_js"));
            ssid.isSupportLoginJs = cursor.getString(cursor.getColumnIndex("is_support_login_js"));
            ssid.isLoginSuccJs = cursor.getString(cursor.getColumnIndex("is_login_success_js"));
            ssid.isLogoutSuccJs =
                cursor.getString(cursor.getColumnIndex("is_loginout_success_js"));
            ssid.status = cursor.getInt(cursor.getColumnIndex("status"));

        } catch (Exception e) {
            e.printStackTrace();
            ssid = null;
        }
        return ssid;
    }

    private static SQLiteDatabase getDatabase(Context context) {
        return DbManager.getInstance(context).getDatabase();
    }

    /**
     * The identifier is matched against the appid column, not pid.
     */
    public static PortalInfo getPortalById(Context context, String identifier) {
        Cursor cursor = null;
        try {
            cursor = getDatabase(context).query("portal", null, "appid=?", new String[] { identifier}, null, null, null, null);
            if (cursor != null) {
                // On an empty result moveToFirst fails and isAfterLast is already true, so the
                // loop is skipped and null is returned.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    // A row that fails to convert is skipped and the next one tried; the first
                    // that converts is returned, and the finally block still closes the cursor.
                    PortalInfo entry = toPortalInfo(cursor);
                    if (entry != null) {
                        return entry;
                    } else {
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            WLogger.warn("DBPortalUtils", "getPortalById fail.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 按 status 同步：status==0 删除该 appid 的记录，否则插入或更新 <br>
     * 
     * @param context
     * @param entrys
     */
    public static void syncPortals(Context context, List<PortalInfo> entrys) {
        
        if (entrys != null) {

            // sync portals.
            for (PortalInfo item : entrys) {
                
                if(item != null){
                
                    // Example: an entry with status 0 and appid a1 deletes every a1 row; status 1
                    // or any other value, such as 2, goes to the same upsert.
                    if (item.status == 0) {
                        removePortalById(context, item.appid);
                    } else if (item.status == 1) {
                        insertOrUpdatePortal(context, item);                    
                    } else {
                        insertOrUpdatePortal(context, item);
                    }
                }
            }
        }

    }


    private static SQLiteDatabase openDatabase(Context context) {
        return DbManager.getInstance(context).getDatabase();
    }


    /**
     * Rows are added without checking appid, so one appid can end up on several rows;
     * getPortalById then returns whichever of them converts first.
     */
    public static void insertPortals(Context context, List<PortalInfo> portals) {
        if (portals != null) {
            SQLiteDatabase db = openDatabase(context);
            try {
                // All inserts share one transaction: if anything throws, setTransactionSuccessful
                // is skipped and endTransaction rolls every row back.
                db.beginTransaction();
                PortalInfo portal;
                for (Iterator<PortalInfo> iterator = portals.iterator(); iterator.hasNext();) {
                    portal = iterator.next();
                    if (portal != null) {
                    // insert reports a rejected row by returning -1 instead of throwing, so that
                    // row is simply missing while the others still commit.
                    db.insert("portal", null, toContentValues(portal));
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                WLogger.warn("DBPortalUtils", "insertPortals fail.", e);
            } finally {
                db.endTransaction();
            }
        }
    }

    private static void insertOrUpdatePortal(Context context, PortalInfo item) {
        if(item != null){
            // A new appid is inserted; a known one has every row carrying that appid overwritten
            // with the item's values.
            if (!isPortalExist(context, item.appid)) {
                try {
                    openDatabase(context).insert("portal", null, toContentValues(item));
                } catch (Exception e) {
                    WLogger.warn("DBPortalUtils", "insert portal fail.", e);
                }
            } else {
                try {
                    openDatabase(context).update("portal", toContentValues(item), "appid=?", new String[] { item.appid});
                } catch (Exception e) {
                    WLogger.warn("DBPortalUtils", "update portal fail.", e);
                }
            }
        }
    }

    private static boolean isPortalExist(Context context, String appid) {
        Cursor cursor = null;
        try {
            cursor = getDatabase(context).query("portal", null, "appid=?", new String[] { appid}, null, null, null, null);
            if (cursor != null) {
                // Any matching row counts; an exception in the query is logged and reported as
                // false, which makes insertOrUpdatePortal take the insert path.
                if (cursor.getCount() > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            WLogger.warn("DBPortalUtils", "isPortalExist fail.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public static int removePortalById(Context context, String identifier) {
        // -1 marks a failed delete; otherwise the value is the number of rows removed, which is 0
        // when the appid is absent.
        int result = -1;
        try {
            result = openDatabase(context).delete("portal", "appid=?", new String[] { identifier});
        } catch (Exception e) {
            WLogger.warn("DBPortalUtils", "removePortalById fail.", e);
        }
        return result;
    }


}
