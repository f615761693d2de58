/*
 * Stores and reads per-appid score rows in the appid_score table of the database that DbManager
 * hands out. Writes go one row at a time through toContentValues, and insertScores loops over
 * insertScore. queryScoresByAppId maps each matching row back through cursorToScore. The public
 * methods catch and log database errors and report failure through -1 or a short list, except that
 * the database handle in queryScoresByAppId is fetched outside its try block.
 */
package com.sysaren.linkme.lib.biswifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sysaren.linkme.lib.biswifi.module.score.ScoreEntry;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.util.ArrayList;
import java.util.List;

public class AppIdScoreUtils {
    /**
     * Returns the number of deleted rows, or -1 if opening or deleting throws. String.valueOf
     * turns a null appid into the text "null", so a null appid matches only rows storing that
     * literal text.
     */
    public static int deleteByAppId(Context context, String appid) {
        try {
            SQLiteDatabase db = openDatabase(context);
            return db.delete(
                    "appid_score",
                    "appid=?",
                    new String[]{String.valueOf(appid)}
            );
        } catch (Exception ex) {
            WLogger.warn("DBAppIdScoreUtils", "delete appid score fail.", ex);

        }

        return -1;
    }

    /**
     * 写入记录分值到表中
     *
     * @param context 上下文
     * @param score   填入的分值
     */
    public static long insertScore(Context context, ScoreEntry score) {
        // -1 is both the start value and what SQLiteDatabase.insert returns when it rejects a row.
        // A null score, a thrown exception and a rejected insert therefore all yield -1; otherwise
        // the result is the new row id.
        long index = -1;

        if (null != score) {
            try {

                SQLiteDatabase db = openDatabase(context);
                index = db.insert("appid_score", null, toContentValues(score));
            } catch (Exception ex) {
                WLogger.warn("DBAppIdScoreUtils", "insert appid score fail.", ex);
            }
        }

        return index;
    }

    /**
     * The column names here must match the ones cursorToScore reads back, or saved fields will not
     * round-trip.
     */
    private static ContentValues toContentValues(ScoreEntry score) {
        ContentValues cvs = new ContentValues();
        cvs.put("appid", score.getAppId());
        cvs.put("rule", score.getRule());
        cvs.put("score", score.getScore());
        cvs.put("heavy", score.getHeavy());
        cvs.put("priority", score.getPriority());
        return cvs;
    }

    /**
     * 获取可读可写数据库
     *
     * @param context 上下文
     */
    private static SQLiteDatabase getDatabase(Context context) {
        return DbManager.getInstance(context).getDatabase();
    }

    /**
     * 获取当前游标对应的实体
     *
     * @param cursor 游标
     */
    private static ScoreEntry cursorToScore(Cursor cursor) {
        // Any exception while reading a column is printed and turns the whole entry into null
        // rather than a partly filled object.
        ScoreEntry score = null;

        try {
            score = new ScoreEntry();
            score.setAppId(cursor.getString(cursor.getColumnIndex("appid")));
            score.setRule(cursor.getString(cursor.getColumnIndex("rule")));
            score.setScore(cursor.getDouble(cursor.getColumnIndex("score")));
            score.setHeavy(cursor.getString(cursor.getColumnIndex("heavy")));
            score.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
        } catch (Exception ex) {
            ex.printStackTrace();
            score = null;
        }

        return score;
    }

    /**
     * 插入新的规则文件实体
     *
     * @param context 上下文
     * @param scores  填入的实体集合
     */
    public static void insertScores(Context context, List<ScoreEntry> scores) {
        // Each insert is separate and its result is ignored, so a failing entry is skipped while
        // the rest are still written. Null entries are skipped inside insertScore.
        if (null != scores) {
            for (ScoreEntry score : scores) {
                insertScore(context, score);
            }
        }
    }

    /**
     * 获取可读可写数据库对象
     *
     * @param context 上下文
     */
    private static SQLiteDatabase openDatabase(Context context) {
        return DbManager.getInstance(context).getDatabase();
    }

    /**
     * 根据id获取该id对应的全部规则文件实体
     *
     * @param context 上下文
     * @param appid   填入id
     */
    public static List<ScoreEntry> queryScoresByAppId(Context context, String appid) {
        Cursor cursor = null;
        List<ScoreEntry> results = new ArrayList<>();

        // This is obtained outside the try, so an exception from DbManager reaches the caller
        // instead of being logged.
        SQLiteDatabase db = getDatabase(context);
        try {
            // Rows come back sorted by priority, highest first: stored priorities 1, 3, 2 are
            // returned as 3, 2, 1.
            cursor = db.query("appid_score", null,
                    "appid=?", new String[]{String.valueOf(appid)}, null, null,
                    "priority desc", null);

            if (null != cursor) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // A row that cursorToScore cannot map is added as null, so callers may see
                    // null elements.
                    results.add(cursorToScore(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            WLogger.warn("DBAppIdScoreUtils", "query appid score fail.", ex);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        // The list is empty when no row matches or the query fails. Rows read before a failure
        // stay in the list.
        return results;
    }


}
