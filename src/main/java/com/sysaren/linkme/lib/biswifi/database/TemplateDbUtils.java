package com.sysaren.linkme.lib.biswifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sysaren.linkme.lib.biswifi.module.portal.Template;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.util.List;

/**
 * Portal login-script templates in table template, looked up by key.
 */
public class TemplateDbUtils {

    private static SQLiteDatabase getDatabase(Context context) {
        return DbManager.getInstance(context).getDatabase();
    }

    private static ContentValues toContentValues(Template template) {
        ContentValues values = new ContentValues();
        values.put("\"key\"", template.key);
        values.put("value", template.value);
        return values;
    }

    public static Template getTemplate(Context context, String key) {
        if (key == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = getDatabase(context).query("template", null, "\"key\"=?", new String[]{key}, null, null, null);
            if (cursor.moveToFirst()) {
                Template template = new Template();
                template.key = key;
                template.value = cursor.getString(cursor.getColumnIndex("value"));
                return template;
            }
        } catch (Exception e) {
            WLogger.warn("TemplateDbUtils", "getTemplate fail.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Adds every template in one transaction, without looking for existing keys.
     */
    public static void insertTemplates(Context context, List<Template> templates) {
        SQLiteDatabase db = getDatabase(context);
        try {
            db.beginTransaction();
            for (Template template : templates) {
                if (template != null) {
                    db.insert("template", null, toContentValues(template));
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            WLogger.warn("TemplateDbUtils", "insertTemplates fail.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Updates the template of each key, or adds it when the key is new.
     */
    public static void syncTemplates(Context context, List<Template> templates) {
        SQLiteDatabase db = getDatabase(context);
        for (Template template : templates) {
            if (template == null || template.key == null) {
                continue;
            }
            try {
                ContentValues values = toContentValues(template);
                if (db.update("template", values, "\"key\"=?", new String[]{template.key}) == 0) {
                    db.insert("template", null, values);
                }
            } catch (Exception e) {
                WLogger.warn("TemplateDbUtils", "sync template fail.", e);
            }
        }
    }
}
