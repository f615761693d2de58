package com.sysaren.linkme.lib.biswifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sysaren.linkme.lib.biswifi.module.config.ssid.SsidConfig;
import com.sysaren.linkme.lib.biswifi.module.config.ssid.Supplier;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * SSID rules in table ssid_config, their suppliers in ssid_supplier (joined by the rule's ssid).
 */
public class SsidConfigStore {
    private static final String TAG = "SsidConfigStore";

    private static SQLiteDatabase getDatabase(Context context) {
        return DbManager.getInstance(context).getDatabase();
    }

    /**
     * Replaces every stored rule with the given list, in one transaction.
     */
    public static void save(Context context, List<SsidConfig> configs) {
        SQLiteDatabase db = getDatabase(context);
        try {
            db.beginTransaction();
            db.delete("ssid_config", null, null);
            db.delete("ssid_supplier", null, null);
            for (SsidConfig config : configs) {
                if (config == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("identifier", config.identifier);
                values.put("ssid", config.ssid);
                values.put("regex", config.regex);
                values.put("type", config.type);
                values.put("support_white_list", config.isSupportWhiteList);
                db.insert("ssid_config", null, values);
                if (config.suppliers != null) {
                    for (Supplier supplier : config.suppliers) {
                        ContentValues sv = new ContentValues();
                        sv.put("ssid", config.ssid);
                        sv.put("supplier", supplier.supplier);
                        sv.put("status", supplier.status);
                        db.insert("ssid_supplier", null, sv);
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            WLogger.warn(TAG, "save fail.", e);
        } finally {
            db.endTransaction();
        }
    }

    public static int count(Context context) {
        Cursor cursor = null;
        try {
            cursor = getDatabase(context).query("ssid_config", null, null, null, null, null, null);
            return cursor.getCount();
        } catch (Exception e) {
            WLogger.warn(TAG, "count fail.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * The first rule that matches the SSID, exact rules before case-insensitive ones before regexes;
     * null when none matches.
     */
    public static SsidConfig query(Context context, String ssid) {
        Cursor cursor = null;
        try {
            cursor = getDatabase(context).query("ssid_config", null, null, null, null, null, "type, _id");
            while (cursor.moveToNext()) {
                SsidConfig config = new SsidConfig();
                config.identifier = cursor.getString(cursor.getColumnIndex("identifier"));
                config.ssid = cursor.getString(cursor.getColumnIndex("ssid"));
                config.regex = cursor.getString(cursor.getColumnIndex("regex"));
                config.type = cursor.getInt(cursor.getColumnIndex("type"));
                config.isSupportWhiteList = cursor.getInt(cursor.getColumnIndex("support_white_list"));
                if (config.match(ssid)) {
                    config.suppliers = querySuppliers(context, config.ssid);
                    return config;
                }
            }
        } catch (Exception e) {
            WLogger.warn(TAG, "query fail.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static List<Supplier> querySuppliers(Context context, String ssid) {
        List<Supplier> suppliers = new ArrayList<>();
        if (ssid == null) {
            return suppliers;
        }
        Cursor cursor = null;
        try {
            cursor = getDatabase(context).query("ssid_supplier", null, "ssid=?", new String[]{ssid}, null, null, "_id");
            while (cursor.moveToNext()) {
                Supplier supplier = new Supplier();
                supplier.supplier = cursor.getString(cursor.getColumnIndex("supplier"));
                supplier.status = cursor.getInt(cursor.getColumnIndex("status"));
                suppliers.add(supplier);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return suppliers;
    }
}
