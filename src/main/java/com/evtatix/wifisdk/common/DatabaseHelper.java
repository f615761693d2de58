/*
 * Creates and migrates the SDK's SQLite database at schema version 4, with three text-column
 * tables: key_value, key_wifi and ap_list. A new file runs onCreate, which builds all three
 * tables. An existing file at a lower version runs onUpgrade, which picks one step from the stored
 * version. Version 1 only gains key_wifi and ap_list. Versions 2 and 3 have ap_list rebuilt in a
 * transaction that keeps apid, apType, ssid and other and leaves psk, mac, aaa and bbb empty.
 */
package com.evtatix.wifisdk.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtatix.wifisdk.tools.Log;

/**
 * SQLite helper for the key_value, key_wifi and ap_list tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private String tag = "DBHelper";

    public DatabaseHelper(Context context, String name) {
        // Version 4 is the target. SQLiteOpenHelper compares it with the version stored in the
        // file when the database is first opened, then calls onCreate or onUpgrade. Null selects
        // the default cursor factory.
        super(context, name, null, 4);
    }

    /**
     * Rebuilds ap_list by rename, create, copy and drop inside one transaction, so a failure at
     * any step rolls back to the old ap_list.
     */
    protected void rebuildApListFromV2(SQLiteDatabase db) {

        try {
            db.beginTransaction();      // Into transaction mode
            Log.i(tag, "upgradeTables Rename table start");

            String temp_tableName = "ap_list_temp";     // temporary table
            String sql_ALTERTableName = "ALTER TABLE ap_list RENAME TO " + temp_tableName;
            // Renaming first frees the name ap_list, so the create below makes a new table instead
            // of being skipped by if not exists.
            db.execSQL(sql_ALTERTableName);

            Log.i(tag, "Rename table end");

            String createSql = "create table if not exists ap_list(apid char(64) not null, apType text, ssid text,other" +
                    " text," +
                    "psk text," +
                    "mac text," +
                    "aaa txt," +
                    "bbb text)";
            db.execSQL(createSql);
            Log.i(tag, "Create table end");

            // Only four columns are copied, so the new psk, mac, aaa and bbb columns are null in
            // every copied row.
            String loadSql = "INSERT INTO ap_list (apid,apType,ssid,other) " + "SELECT apid,apType,ssid,other FROM " + temp_tableName;
            db.execSQL(loadSql);
            Log.i(tag, "Load data end");

            String dropsql = "DROP TABLE IF EXISTS " + temp_tableName;
            db.execSQL(dropsql);       // delete temporary table
            Log.i(tag, " Drop the temporary table end");

            // Success is marked only after the drop. Without this call, endTransaction rolls back
            // every step.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            // The exception is logged and not rethrown, so onUpgrade returns normally even after a
            // rollback.
            Log.i(tag, "upgradeTables -->" + e.toString());
            e.printStackTrace();

        } finally {
            db.endTransaction();
        }
    }


    /**
     * Runs the same rename, create, copy and drop sequence as for version 2, used when the stored
     * version is 3.
     */
    protected void rebuildApListFromV3(SQLiteDatabase db) {

        try {
            db.beginTransaction();      // Into transaction mode
            Log.i(tag, "upgradeTables3 Rename table start");

            String temp_tableName = "ap_list_temp";     // temporary table
            String sql_ALTERTableName = "ALTER TABLE ap_list RENAME TO " + temp_tableName;
            db.execSQL(sql_ALTERTableName);

            Log.i(tag, "Rename table end");

            String createSql = "create table if not exists ap_list(apid char(64) not null, apType text, ssid text,other" +
                    " text," +
                    "psk text," +
                    "mac text," +
                    "aaa txt," +
                    "bbb text)";
            db.execSQL(createSql);
            Log.i(tag, "Create table end");

            String loadSql = "INSERT INTO ap_list (apid,apType,ssid,other) " + "SELECT apid,apType,ssid,other FROM " + temp_tableName;
            db.execSQL(loadSql);
            Log.i(tag, "Load data end");

            String dropsql = "DROP TABLE IF EXISTS " + temp_tableName;
            db.execSQL(dropsql);       // delete temporary table
            Log.i(tag, " Drop the temporary table end");

            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.i(tag, "upgradeTables -->" + e.toString());
            e.printStackTrace();

        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String key_value = "create table if not exists key_value(key char(64) not null, value text)";
        db.execSQL(key_value);

        String key_wifi = "create table if not exists key_wifi(apid text,latitude text,longitude text,grade text,psk text,security text,mac text,ssid text,share text,apType text,ci text)";
        db.execSQL(key_wifi);

        String ap_list = "create table if not exists ap_list(apid char(64) not null, apType text, ssid text,other"
                + " text,"
                + "psk text,"
                + "mac text,"
                + "aaa txt,"
                + "bbb text)";
        db.execSQL(ap_list);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.i(tag, "oldVersion = " + oldVersion + "       newVersion = " + newVersion);
        if (newVersion > oldVersion) {

            // The branches test oldVersion for equality and are not chained, so at most one runs.
            // For example, stored version 1 upgraded to 4 only creates the two tables it lacks.
            if (oldVersion == 1) {
                String key_wifi = "create table if not exists key_wifi(apid text,latitude text,longitude text,grade text,psk text,security text,mac text,ssid text,share text,apType text,ci text)";
                db.execSQL(key_wifi);

                // Uses the same ap_list layout as onCreate, so a version 1 database ends with the
                // version 4 columns.
                String ap_list = "create table if not exists ap_list(apid char(64) not null, apType text, ssid text,other text," + "psk text," + "mac text," + "aaa txt" + "," + "bbb text" + ")";
                db.execSQL(ap_list);
            }

            if (oldVersion == 2) {
                rebuildApListFromV2(db);
            }

            if (oldVersion == 3) {
                rebuildApListFromV3(db);
            }
        }

    }


}
