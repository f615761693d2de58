package com.evtatix.wifisdk.event;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.entity.PublicInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 事件操作类
 */
public class EventDbManager {
    /**
     * openCount counts callers between getDatabase and releaseDatabase. The handle is reopened by
     * the first caller and closed by the last.
     */
    private String tag = "DBUtils";
    private EventDbHelper dbHelper;
    private SQLiteDatabase database;
    private static final int DB_VERSION = 1;      //声明数据库版本号常量
    private static final String DB_NAME = "newEventDb";    //声明数据库名常量

    private static EventDbManager instance = null;
    private AtomicInteger openCount = new AtomicInteger();  //记录正在使用数据库的调用数

    /**
     * Builds one shared manager on first use. Synchronized so that concurrent first calls create
     * only one. After that, the context argument is only checked for null.
     */
    public static synchronized EventDbManager getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null when create DBHelper");
        }
        if (instance == null) {
            instance = new EventDbManager(context);
        }
        return instance;
    }

    private EventDbManager(Context context) {
        //创建DBHelper对象，参数为上下文，数据库名，版本号
        dbHelper = new EventDbHelper(context, DB_NAME, DB_VERSION);
        // Opening here runs EventDbHelper.onCreate at once. openCount still starts at 0, so the
        // first getDatabase opens the handle again.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * 打开数据库
     */
    private synchronized SQLiteDatabase getDatabase() {
        // Only the 0→1 step opens the database. Nested callers share the handle already open.
        if (openCount.incrementAndGet() == 1) {
            database = dbHelper.getReadableDatabase();     //打开一个可读数据库
        }
        return database;
    }

    /**
     * 关闭数据库
     */
    private synchronized void releaseDatabase() {
        // Closes only when the last user releases it. Each getDatabase needs exactly one matching
        // releaseDatabase, or the count drifts.
        if (openCount.decrementAndGet() == 0) {
            database.close();     //关闭数据库
        }
    }

    /**
     * 插入事件信息
     */
    public void insertEvent(String publicInfo, String desc) {
        SQLiteDatabase db = getDatabase();
        // Both values are stored through encodeString with flag false. queryEvents decodes them
        // with the same flag.
        db.execSQL("INSERT INTO event" +
                        "(publicInfo,desc) VALUES(?, ?)",
                new String[]{CommonUtils.encode(publicInfo, false), CommonUtils.encode(desc, false)});
        AppLog.debug(tag, "成功插入一条事件 publicInfo = " + publicInfo);
        releaseDatabase();
    }

    /**
     * 获取事件
     *
     * @param limit 本次获取事件的条数
     * @return 队列
     */
    public List<PublicInfo> queryEvents(int limit) {
        List<PublicInfo> list = new ArrayList<PublicInfo>();
        SQLiteDatabase db = getDatabase();
        int id;
        // LIMIT 0,? means offset 0, up to limit rows, with no ORDER BY. Rows stay until
        // deleteEvents removes them, so repeated calls return them again.
        Cursor cur = db.rawQuery("SELECT * FROM event LIMIT 0,?", new String[]{"" + limit});
        try {
        while (cur.moveToNext()) {
            id = cur.getInt(cur.getColumnIndex("id"));
            AppLog.debug(tag, "取出的ID---->" + id);
            String mPublicInfo = cur.getString(cur.getColumnIndex("publicInfo"));
            PublicInfo publicInfo = JsonUtils.fromJson(CommonUtils.decode(mPublicInfo, false),
                    new PublicInfoTypeToken().getType());
            // The row id is kept on the object so deleteEvents can remove exactly these rows.
            publicInfo.setId(id);

            @SuppressWarnings("unchecked")
            HashMap<String, Object> mDesc = JsonUtils.fromJson(
                    CommonUtils.decode(cur.getString(cur.getColumnIndex("desc")), false),
                    new HashMapTypeToken().getType());
            publicInfo.setProperties(mDesc);
            list.add(publicInfo);

        }
        } finally {
            cur.close();
            releaseDatabase();
        }
        return list;
    }

    /**
     * 删除事件
     *
     * @param list 事件
     */
    public void deleteEvents(List<PublicInfo> list) {
        try {
            // A null or empty list does nothing. Each id is deleted with its own statement.
            if (list != null && list.size() > 0) {
                SQLiteDatabase db = getDatabase();
                try {
                int id;
                AppLog.debug(tag, "list.size() = " + list.size());
                for (PublicInfo ev : list) {
                    id = ev.getId();
                    db.execSQL("DELETE FROM event WHERE id = ?", new Object[]{id});
                    AppLog.debug(tag, " 删除数据库中保存的事件！  id = " + id);
                }
                } finally {
                    releaseDatabase();
                }
            } else {
                AppLog.debug(tag, "list == null || list.size() <= 0");
            }
        } catch (Exception e) {
            AppLog.debug(tag, " 删除数据库信息异常了！！" + e.toString());
            e.printStackTrace();
        }
    }
}
