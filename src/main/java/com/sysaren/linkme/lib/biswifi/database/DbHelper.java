/*
 * Creates and migrates the SDK's SQLite database, kept in one file at schema version 7. A new
 * install runs onCreate, which builds all twelve tables in their final shape at once. An existing
 * file runs onUpgrade instead, which calls one upgradeVersionN method per step from the stored
 * version up to 7, so each step only has to turn schema N-1 into N. The two paths must end at the
 * same schema: a column added for version 8 needs both a new upgradeVersion8 and a matching change
 * to the create statement in onCreate.
 */
package com.sysaren.linkme.lib.biswifi.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.lang.reflect.Method;

/**
 * 数据库创建、升级
 */
class DbHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes the platform call onUpgrade on existing databases, with the stored
	 * version as oldVersion; each value above 7 needs its own upgradeVersionN method.
	 */
	private static final int DB_VERSION = 7;
	private static final String DB_NAME = "paw_sdk.db";

    DbHelper(Context context) {
        this(context, DB_NAME, null);
    }

    /**
     * A null factory gives the platform's default cursors; the version passed on is always
     * DB_VERSION, so callers choose only the file name.
     */
    DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every table gets an autoincrement _id primary key; the other columns are read and
        // written by name in the DbUtils classes, so a renamed column here no longer matches those
        // lookups.
        db.execSQL("create table ssid_config(_id integer primary key autoincrement,"
                    + "identifier text,ssid text,regex text,type integer,support_white_list integer)");
		db.execSQL("create table ssid_supplier(_id integer primary key autoincrement,"
                    + "ssid text,supplier text,status integer)");
		// These ssid columns equal the combined result of upgrade steps 2, 4 and 6
		// (last_connect_*, source, pwd_enc), only in a different column order.
		db.execSQL("create table ssid(_id integer primary key autoincrement,"
					+ "ssid text,bssid text,appid text,shkey text,pwd text,pwd_enc text,"
					+ "shop_id text,shop_name text,shop_userid text,shop_apnum text,pwd_correct integer,"
					+ "source text,gbd_heavy text,gbd_score double,gbd_extra text,modified_time long,"
					+ "last_connect_status integer,last_connect_time long)");
        db.execSQL("create table card(_id integer primary key autoincrement,"
                    + "wifi_type text,open_id text,open_key text,expire_time long,card_num text,"
                    + "card_pwd text,card_type text,area_code text,used integer)");
        db.execSQL("create table portal(_id integer primary key autoincrement,"
                    + "pid text,appid text,conn_type text,auth_url text,province text,"
                    + "portal_url text,login_success_url text,login_fail_url text,"
                    + "login_js text,logout_js text,"
                    + "is_support_login_js text,is_login_success_js text,is_loginout_success_js text,"
                    + "status integer)");
		db.execSQL("create table template(_id integer primary key autoincrement,"
					+ "'key' text,value text)");
		db.execSQL("create table appid_score(_id integer primary key autoincrement,"
					+ "appid text,rule text,score text,heavy text,priority integer)");
		db.execSQL("create table appid_grade(_id integer primary key autoincrement,"
					+ "appid text,grade integer)");
		// The luck_* tables include pwd_enc here, whereas upgradeVersion3 creates them without it
		// and upgradeVersion6 adds it later.
		db.execSQL("create table luck_data(_id integer primary key autoincrement,"
					+ "ssid text,'key' text,pwd text,pwd_enc text,created_time long,pulled_time long)");
		db.execSQL("create table luck_sync(_id integer primary key autoincrement,"
					+ "ssid text,bssid text,'key' text,pwd text,pwd_enc text,status integer,update_time long)");
		db.execSQL("create table luck_try(_id integer primary key autoincrement,"
					+ "ssid text,bssid text,'key' text,pwd text,pwd_enc text,created_time long)");
		// collate nocase makes comparisons on bssid ignore letter case, so a lookup with aa:bb
		// matches a stored AA:BB; comparisons on ssid stay case-sensitive.
		db.execSQL("create table ssid_repo(_id integer primary key autoincrement,"
					+ "ssid text,bssid text collate nocase,appid text,shkey text,pwd text,"
                    + "pwd_enc text,gbd_heavy text,gbd_score double,gbd_extra text,"
					+ "modified_time long)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        WLogger.debug("DBHelper", "upgrade from version " + oldVersion + " to " + newVersion);

        if (newVersion > oldVersion) {
            // runs upgradeVersionN for each version step, looked up by name
            Class<?>[] types = new Class<?>[] { SQLiteDatabase.class};
            // Example: a file at version 3 opened with DB_VERSION 7 runs upgradeVersion4, 5, 6 and
            // 7 in that order; the order matters because step 6 alters ssid_repo, which step 4
            // creates.
            for (int version = oldVersion + 1; version <= newVersion; version++) {
                try {
                    // The lookup needs a method named exactly upgradeVersion plus the target
                    // number, taking one SQLiteDatabase and declared on the runtime class itself.
                    Method method = getClass().getDeclaredMethod("upgradeVersion" + version, types);
                    // An exception thrown inside the step arrives wrapped by reflection and is
                    // handled by the second catch below.
                    method.invoke(this, new Object[] { db});
                } catch (NoSuchMethodException e) {
                    // A missing step is only printed and the loop continues.
                    e.printStackTrace();
                } catch (Exception e) {
                    // A failing step aborts the upgrade. The helper then does not record newVersion,
                    // so the steps are retried on the next open.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Adds the connection-tracking columns that onCreate already lists for ssid.
     */
    protected void upgradeVersion2(SQLiteDatabase db) {
        WLogger.debug("DBHelper", "upgrade version to 2, alter table.ssid");
        db.execSQL("alter table ssid add column last_connect_status integer");
        db.execSQL("alter table ssid add column last_connect_time long");
    }

    protected void upgradeVersion3(SQLiteDatabase db) {
        WLogger.debug("DBHelper", "upgrade version to 3, add table.luck_*");
        // These tables lack pwd_enc, matching version 3; step 6 adds the column to each of them.
        db.execSQL("create table luck_data(_id integer primary key autoincrement,"
                    + "ssid text,'key' text,pwd text,created_time long,pulled_time long)");
        db.execSQL("create table luck_sync(_id integer primary key autoincrement,"
                    + "ssid text,bssid text,'key' text,pwd text,status integer,update_time long)");
        db.execSQL("create table luck_try(_id integer primary key autoincrement,"
                    + "ssid text,bssid text,'key' text,pwd text,created_time long)");
    }

    protected void upgradeVersion4(SQLiteDatabase db) {
        WLogger.debug("DBHelper", "upgrade version to 4, alter table.ssid");
        db.execSQL("alter table ssid add column source text");
        WLogger.debug("DBHelper", "upgrade version to 4, add table.ssid_repo");
        // Same as the onCreate definition except for pwd_enc, which step 6 adds.
        db.execSQL("create table ssid_repo(_id integer primary key autoincrement,"
                    + "ssid text,bssid text collate nocase,appid text,shkey text,pwd text,"
                    + "gbd_heavy text,gbd_score double,gbd_extra text,"
                    + "modified_time long)");
    }

    protected void upgradeVersion5(SQLiteDatabase db) {
        WLogger.debug("DBHelper", "upgrade version to 5, alter table.card");
        db.execSQL("alter table card add column card_type text");
    }

    protected void upgradeVersion6(SQLiteDatabase db) {
        WLogger.debug("DBHelper",
            "upgrade version to 6, alter table ssid/luck_data/luck_try/luck_sync/ssid_repo");
        db.execSQL("alter table ssid add column pwd_enc text");
        db.execSQL("alter table luck_data add column pwd_enc text");
        db.execSQL("alter table luck_try add column pwd_enc text");
        db.execSQL("alter table luck_sync add column pwd_enc text");
        db.execSQL("alter table ssid_repo add column pwd_enc text");
        WLogger.debug("DBHelper", "upgrade version to 6, delete table ssid_config/ssid_supplier");
        // Only the rows are removed; ssid_config and ssid_supplier stay in place, empty, with
        // their columns unchanged.
        db.execSQL("delete from ssid_config");
        db.execSQL("delete from ssid_supplier");
    }

    protected void upgradeVersion7(SQLiteDatabase db) {
        WLogger.debug("DBHelper", "upgrade version to 7, delete table card");
        // All stored card rows are dropped; the table itself and the card_type column from step 5
        // remain.
        db.execSQL("delete from card");
    }

}
