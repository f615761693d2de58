/*
 * Gives tree samples a score per BSSID prefix from a local SQLite table. On init, prepareDefault
 * reads the default row's score if the table has rows; if it is empty, it imports a
 * gzip-compressed, comma-separated asset on a background thread and records the version as
 * default. getScore looks up the first eight characters of the BSSID. It falls back to
 * defaultScore when no row matches, the BSSID is null or empty, or an import is running.
 * TreeOuiDao holds the table operations and one shared database helper.
 */
package com.sysaren.linkme.lib.biswifi.module.model.decision.tree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sysaren.linkme.lib.biswifi.store.prefs.ConfigPrefs;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.TaskExecutor;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.zip.GZIPInputStream;

class TreeOuiMgr {
    private static final Object LOCK = new Object();
    /**
     * Serialises background imports so two queued prepareDefault runs cannot both import into the
     * table.
     */
    private static final Object DB_LOCK = new Object();
    private static volatile TreeOuiMgr instance;

    private Context context;
    /**
     * Stays -1 until the table is found filled or the bundled table is imported. After that it
     * holds the score of the "**:**:**" row.
     */
    private double defaultScore = -1;
    /**
     * While true, getScore skips the table and returns defaultScore, and describe reports oui:NA.
     */
    private boolean preparing;
    private boolean updating;

    private TreeOuiMgr() {
    }

    public static TreeOuiMgr getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new TreeOuiMgr();
                }
            }
        }
        return instance;
    }

    private void saveModifiedTime(long timestamp) {
        ConfigPrefs.saveOuiModifiedTime(context, timestamp);
    }

    private void saveVersion(String version) {
        ConfigPrefs.saveOuiVersion(context, version);
    }

    private void prepareDefault() {
        // With rows present, the default score is read on the caller's thread. Otherwise the
        // import runs later, and defaultScore stays -1 until it completes.
        if (TreeOuiDao.countEntries(context) != 0) {
            defaultScore = TreeOuiDao.queryScore(context, "**:**:**");
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DB_LOCK) {
                    // Re-checked under DB_LOCK because an earlier queued import may already have
                    // filled the table.
                    if (TreeOuiDao.countEntries(context) == 0) {
                        preparing = true;
                        try {
                            WLogger.debug("TreeOuiMgr", "prepare default tree oui begin");
                            TreeOuiDao.clearAll(context);
                            // Each line of the asset is expected as prefix,score.
                            TreeOuiDao.importTable(context, new GZIPInputStream(context.getAssets().open("tree_oui")));
                            saveVersion("default");
                            saveModifiedTime(0);
                            defaultScore = TreeOuiDao.queryScore(context, "**:**:**");
                            WLogger.debug("TreeOuiMgr", "tree oui default score " + defaultScore);
                            WLogger.debug("TreeOuiMgr", "prepare default tree oui end");
                        } catch (Exception e) {
                            WLogger.warn("TreeOuiMgr", "prepare default tree oui fail", e);
                        } finally {
                            preparing = false;
                        }
                    }
                }
            }
        });
    }

    private String getVersion() {
        return ConfigPrefs.getOuiVersion(context);
    }

    public double getScore(String bssid) {
        if (bssid != null && bssid.length() > 0 && !preparing) {
            double score = TreeOuiDao.queryScore(context, bssid);
            // Compares exactly against -1, which queryScore returns for no match or a failed
            // query; a stored score of exactly -1 is therefore treated as missing too. For
            // example, a row scoring 0.35 is returned as is, and an unknown prefix returns
            // defaultScore.
            if (new BigDecimal(score).compareTo(new BigDecimal(-1)) != 0) {
                return score;
            }
        }
        return defaultScore;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        prepareDefault();
    }

    public String describe() {
        return preparing ? "oui:NA" : "oui:" + getVersion();
    }

    public void refresh() {
        if (updating) {
            WLogger.debug("TreeOuiMgr", "update is running, ignore");
            return;
        }
        updating = true;

        WLogger.debug("TreeOuiMgr", "update exec");

        WLogger.debug("TreeOuiMgr", "update todo");
        updating = false;
        WLogger.debug("TreeOuiMgr", "update success");
    }

    /**
     * Each helper gets the database through one static TreeOuiDbHelper, created on first use with
     * the context passed at that moment.
     */
    static class TreeOuiDao {
        static TreeOuiDbHelper helper = null;

        static double queryScore(Context context, String bssid) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = readableDb(context);
                String[] args = new String[1];
                // rows are keyed by the OUI prefix of the BSSID
                args[0] = bssid.substring(0, 8);
                // The bssid column is declared collate nocase, so prefix case does not matter; a
                // BSSID shorter than eight characters throws in substring and ends at the -1
                // return.
                cursor = db.query("tree_oui", null, "bssid=?", args, null, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    // Only the first matching row is read; with no match the loop body never runs
                    // and -1 is returned.
                    while (!cursor.isAfterLast()) {
                        return cursor.getDouble(cursor.getColumnIndex("score"));
                    }
                }
            } catch (Exception e) {
                WLogger.warn("TreeOuiMgr", "getTreeOuiScoreByBSSID fail.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return -1;
        }

        /**
         * Counts by querying every row; a failed query returns 0, which prepareDefault treats as
         * an empty table.
         */
        static int countEntries(Context context) {
            SQLiteDatabase db = readableDb(context);
            Cursor cursor = null;
            try {
                cursor = db.query("tree_oui", null, null, null, null, null, null);
                if (cursor != null) {
                    return cursor.getCount();
                }
            } catch (Exception e) {
                WLogger.warn("TreeOuiMgr", "getTreeOuiCounts fail.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return 0;
        }

        /**
         * Inserts run in one transaction that is committed only when reading reaches the end of
         * the stream. Lines without exactly two comma-separated fields, or with a score that does
         * not parse, are skipped. Every row gets the same modified_time, taken once at the start.
         */
        static void importTable(Context context, InputStream inputStream) {
            SQLiteDatabase db = null;
            BufferedReader reader = null;
            try {
                long timestamp = TimeUtils.currentTimeMillis();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                db = writableDb(context);
                db.beginTransaction();
                while ((line = reader.readLine()) != null) {
                    String[] row = line.split(",");
                    if (row.length == 2) {
                        try {
                            String bssid = row[0].trim();
                            double score = Double.parseDouble(row[1].trim());
                            ContentValues values = new ContentValues();
                            values.put("bssid", bssid);
                            values.put("score", score);
                            values.put("modified_time", timestamp);
                            db.insert("tree_oui", null, values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    // Ending without setTransactionSuccessful rolls the inserts back, so a read
                    // error part-way leaves the table unchanged.
                    db.endTransaction();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        static void clearAll(Context context) {
            try {
                SQLiteDatabase db = writableDb(context);
                db.delete("tree_oui", null, null);
            } catch (Exception e) {
                WLogger.warn("TreeOuiMgr", "removeAllTreeOui fail.", e);
            }
        }

        private static SQLiteDatabase readableDb(Context context) {
            if (helper == null) {
                helper = new TreeOuiDbHelper(context);
            }
            return helper.getReadableDatabase();
        }

        private static SQLiteDatabase writableDb(Context context) {
            if (helper == null) {
                helper = new TreeOuiDbHelper(context);
            }
            return helper.getWritableDatabase();
        }
    }

    static class TreeOuiDbHelper extends SQLiteOpenHelper {

        TreeOuiDbHelper(Context context) {
            this(context, "paw_sdk_tree_oui.db", null);
        }

        TreeOuiDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // bssid has no unique constraint, so queryScore returns whichever matching row the
            // cursor yields first.
            String sql = "create table tree_oui (" +
                    "_id integer primary key autoincrement, " +
                    "bssid text collate nocase, " +
                    "score double, " +
                    "modified_time long)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
