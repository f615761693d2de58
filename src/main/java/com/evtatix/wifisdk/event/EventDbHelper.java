package com.evtatix.wifisdk.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtatix.wifisdk.common.AppLog;

/**
 * 事件数据库管理类
 */
public class EventDbHelper extends SQLiteOpenHelper {
    private String tag = "DBHelper";

    public EventDbHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Runs only when the database file does not exist yet. AUTOINCREMENT stops ids of deleted rows
     * from being reused, so ids from a deleted batch never match newer rows.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLog.debug(tag, "onCreate 方法执行，开始创建数据库");
        // 创建数据库event表
        db.execSQL("CREATE TABLE IF NOT EXISTS event(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "publicInfo TEXT, desc TEXT)");

        AppLog.debug(tag, "onCreate 方法执行，" + "Event数据库创建成功");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
