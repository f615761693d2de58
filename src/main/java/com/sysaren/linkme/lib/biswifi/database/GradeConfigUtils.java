/*
 * Keeps one grade per appid in the appid_grade table. saveAllGrades passes each config to
 * saveGrade, which checks isGradeExist and then either inserts or updates the row for that appid,
 * so repeated saves replace rather than add. getGradeByAppId reads a grade back through
 * cursorToGradeConfig, countGrades counts the rows and removeAllGrades clears the table. Failures
 * are logged and reported as 0, null, false or -1.
 */
package com.sysaren.linkme.lib.biswifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sysaren.linkme.lib.biswifi.module.config.grade.GradeConfig;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.util.List;

public class GradeConfigUtils {
    /**
     * Returns the row count, or 0 when the query fails or returns no cursor. The finally block
     * closes the cursor after the count is taken.
     */
    public static int countGrades(Context context) {
        Cursor cursor = null;
        // This is outside the try, so a DbManager failure reaches the caller.
        SQLiteDatabase db = getDatabase(context);
        try {
            cursor = db.query("appid_grade", null, null, null, null, null, null);
            if (cursor != null) {
                return cursor.getCount();
            }
        } catch (Exception ex) {
            WLogger.warn("DBGradeConfigUtils", "getGradeCounts fail.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    private static ContentValues toContentValues(GradeConfig grade) {
        ContentValues cvs = new ContentValues();
        cvs.put("appid", grade.getAppId());
        cvs.put("grade", grade.getGrade());
        return cvs;
    }

    /**
     * 根据appid获取规则等级文件的实体
     *
     * @param context 上下文
     * @param appid   填入appid
     * @return GradeConfig
     */
    public static GradeConfig getGradeByAppId(Context context, String appid) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDatabase(context);
            // Returns the first row that maps to a GradeConfig and skips rows that fail to map.
            // null means no match or a failed query.
            cursor = db.query("appid_grade", null, "appid=?", new String[]{appid}, null, null, null, null);
            if (null != cursor) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    GradeConfig gradeConfig = cursorToGradeConfig(cursor);
                    if (null != gradeConfig) return gradeConfig;
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            WLogger.warn("DBGradeConfigUtils", "getGradeByAppId fail.", ex);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * 将游标对应的实体返回
     *
     * @param cursor 游标
     * @return GradeConfig
     */
    private static GradeConfig cursorToGradeConfig(Cursor cursor) {
        // Any exception while reading yields null, which getGradeByAppId treats as a signal to try
        // the next row.
        GradeConfig gradeConfig = null;
        try {
            gradeConfig = new GradeConfig();
            gradeConfig.setAppId(cursor.getString(cursor.getColumnIndex("appid")));
            gradeConfig.setGrade(cursor.getInt(cursor.getColumnIndex("grade")));
        } catch (Exception ex) {
            ex.printStackTrace();
            gradeConfig = null;
        }
        return gradeConfig;
    }

    /**
     * 插入规则等级文件实体
     *
     * @param context      上下文
     * @param gradeConfigs GradeConfig
     */
    public static void saveAllGrades(Context context, List<GradeConfig> gradeConfigs) {
        // A null list and null entries are skipped. Each config is saved on its own with no
        // transaction, so a failure leaves the earlier ones written.
        if (gradeConfigs != null) {
            for (GradeConfig gradeConfig : gradeConfigs) {
                if (null != gradeConfig) {
                    saveGrade(context, gradeConfig);
                }
            }
        }
    }

    /**
     * 删除当前数据库的规则等级文件
     *
     * @param context 上下文
     * @return int 删除结果(-1表示失败)
     */
    public static int removeAllGrades(Context context) {
        try {
            SQLiteDatabase db = openDatabase(context);
            return db.delete("appid_grade", null, null);
        } catch (Exception ex) {
            WLogger.warn("DBGradeConfigUtils", "removeAllGrade fail.", ex);
        }
        return -1;
    }

    /**
     * 查找数据库内是否存在相同的项
     *
     * @param context 上下文
     * @param appid   填入appid查找
     * @return 是否存在
     */
    private static boolean isGradeExist(Context context, String appid) {
        // Only whether any row matches is used. A failed query reports false, so saveGrade then
        // attempts an insert.
        String[] values = new String[1];
        values[0] = appid;
        Cursor cursor = null;
        SQLiteDatabase db = getDatabase(context);
        try {
            cursor = db.query("appid_grade", null, "appid=?", values, null, null, null, null);
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    return true;
                }
            }
        } catch (Exception ex) {
            WLogger.warn("DBGradeConfigUtils", "isGradeExist fail.", ex);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * 写入规则等级文件
     *
     * @param gradeConfig 填入配置文件
     */
    private static void saveGrade(Context context, GradeConfig gradeConfig) {
        // Saving appid X with grade 2 when X already has grade 1 takes the update branch and
        // leaves X's row holding grade 2. A first save of X takes the insert branch instead.
        if (null == gradeConfig) return;
        if (!isGradeExist(context, gradeConfig.getAppId())) {
            try {
                SQLiteDatabase db = openDatabase(context);
                ContentValues values = toContentValues(gradeConfig);
                // The insert result is ignored, so a rejected row shows up only as a missing
                // grade.
                db.insert("appid_grade", null, values);
            } catch (Exception ex) {
                WLogger.warn("DBGradeConfigUtils", "insert grade fail.", ex);
            }
        } else {
            try {
                SQLiteDatabase db = openDatabase(context);
                ContentValues values = toContentValues(gradeConfig);
                // Every row with this appid is updated, so any duplicates all receive the new
                // grade.
                db.update("appid_grade",
                        values, "appid=?", new String[]{gradeConfig.getAppId()});
            } catch (Exception ex) {
                WLogger.warn("DBGradeConfigUtils", "update grade fail.", ex);
            }
        }
    }

    /**
     * 获取可读可写数据库
     *
     * @param context 上下文
     * @return SQLiteDatabase
     */
    private static SQLiteDatabase getDatabase(Context context) {
        // getDatabase and openDatabase run the same code, so it makes no difference which one a
        // method uses.
        return DbManager.getInstance(context).getDatabase();
    }

    private static SQLiteDatabase openDatabase(Context context) {
        return DbManager.getInstance(context).getDatabase();
    }
}
