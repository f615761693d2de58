/*
 * Holds one process-wide DbHelper and hands every caller the same writable database, opened on the
 * first getDatabase call and reused afterwards.
 */
package com.sysaren.linkme.lib.biswifi.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

class DbManager {

    private static DbHelper dbHelper;

    private AtomicInteger refCount = new AtomicInteger();

    private static DbManager instance;

    private SQLiteDatabase database;

    private DbManager(Context context) {
        dbHelper = new DbHelper(context);
    }

    /**
     * The Context from the first call builds the helper; contexts passed later are ignored.
     */
    static synchronized DbManager getInstance(Context context) {
        if (instance == null) {
            instance = new DbManager(context);
        }
        return instance;
    }

    synchronized SQLiteDatabase getDatabase() {
        // refCount goes up on every call, and only the step from 0 to 1 opens the database.
        if (refCount.incrementAndGet() == 1) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

}
