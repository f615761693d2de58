/*
 * Keeps per-WiFi-type card records in the card table, encrypting the sensitive columns on the way
 * in and decrypting them on the way out. encryptField turns Des3Utils output into Base64 text for
 * storage, and decryptField reverses it. toContentValues and cursorToCardDetail apply these to
 * open_id, open_key, card_num, card_pwd and area_code, while wifi_type, expire_time, card_type and
 * used stay plain. saveAllCards replaces stored cards inside one transaction, buildCardInfo and
 * getFirstOpenId read them back, and updateCardUsed finds rows by the encrypted card number. Most
 * public methods log failures and return -1, null or an empty result instead of throwing.
 */
package com.sysaren.linkme.lib.biswifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.sysaren.linkme.lib.biswifi.module.card.CardDetail;
import com.sysaren.linkme.lib.biswifi.module.card.CardInfo;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.Des3Utils;

import java.util.ArrayList;
import java.util.List;

public class CardUtils {

    /**
     * 删除本地信息
     */
    public static int removeAllCards(Context context) {
        // Returns the deleted row count, or -1 on failure. saveAllCards calls this when isNewList
        // is set.
        try {
            SQLiteDatabase db = openDatabase(context);
            return db.delete("card", null, null);
        } catch (Exception ex) {
            WLogger.warn("DBCardUtils", "removeAllCards fail.", ex);
        }

        return -1;
    }

    /**
     * 按WiFi类型删除卡信息
     */
    public static int removeCardsByWiFiType(Context context, String type) {
        // Only rows whose wifi_type equals type are removed, and rows of other types are left.
        // Returns the count removed, or -1 on failure.
        try {
            SQLiteDatabase db = openDatabase(context);
            return db.delete("card", "wifi_type=?",
                    new String[]{type});
        } catch (Exception ex) {
            WLogger.warn("DBCardUtils", "removeCardsByWiFiType fail.", ex);
        }

        return -1;
    }

    /**
     * 更新卡数据使用情况
     */
    public static long updateCardUsed(Context context, String wifiType, String card, int used) {
        long index = -1;
        String numLike = "wifi_type=? AND card_num=?";
        String[] values = new String[2];
        values[0] = wifiType;
        // The card number is stored encrypted, so it is encrypted here before matching. A row is
        // found only if encryptField produces the same text it produced when the row was saved.
        values[1] = encryptField(card);
        try {
            SQLiteDatabase db = openDatabase(context);
            ContentValues cvs = new ContentValues();
            cvs.put("used", used);
            // update returns the number of rows changed, so 0 means no card matched and -1 means
            // an exception was caught.
            index = db.update("card", cvs, numLike, values);
        } catch (Exception e) {
            WLogger.warn("updateCardUsed fail.", e);
        }

        return index;
    }

    /**
     * 将卡号实体转换为可用于插入数据库的格式
     */
    private static ContentValues toContentValues(String type, CardDetail item) {
        // The five identity and credential text columns go through encryptField, and a null or
        // empty value is stored as given.
        ContentValues cvs = new ContentValues();
        cvs.put("wifi_type", type);
        cvs.put("open_id", encryptField(item.getOpenId()));
        cvs.put("open_key", encryptField(item.getOpenKey()));
        cvs.put("expire_time", item.getExpire());
        cvs.put("card_num", encryptField(item.getCardNum()));
        cvs.put("card_pwd", encryptField(item.getCardPwd()));
        cvs.put("card_type", item.getCardType());
        cvs.put("area_code", encryptField(item.getAreaCode()));
        cvs.put("used", item.getUsed());
        return cvs;
    }

    /**
     * 解析数据信息生成对应的实体
     *
     * @param cursor cursor
     * @return CardDetail
     */
    private static CardDetail cursorToCardDetail(Cursor cursor) {
        // If reading any column throws, the whole detail becomes null. decryptField catches its
        // own errors, so undecryptable data leaves that single field holding the stored text
        // instead.
        CardDetail cardDetail = null;
        try {
            cardDetail = new CardDetail();
            cardDetail.setOpenId(decryptField(cursor.getString(cursor.getColumnIndex("open_id"))));
            cardDetail.setOpenKey(decryptField(cursor.getString(cursor.getColumnIndex("open_key"))));
            cardDetail.setExpire(cursor.getLong(cursor.getColumnIndex("expire_time")));
            cardDetail.setCardNum(decryptField(cursor.getString(cursor.getColumnIndex("card_num"))));
            cardDetail.setCardPwd(decryptField(cursor.getString(cursor.getColumnIndex("card_pwd"))));
            cardDetail.setCardType(cursor.getString(cursor.getColumnIndex("card_type")));
            cardDetail.setAreaCode(decryptField(cursor.getString(cursor.getColumnIndex("area_code"))));
            cardDetail.setUsed(cursor.getInt(cursor.getColumnIndex("used")));
        } catch (Exception ex) {
            ex.printStackTrace();
            cardDetail = null;
        }
        return cardDetail;
    }

    /**
     * Null and empty strings skip encryption and are returned unchanged. If encryption throws, the
     * original text is returned as is.
     */
    private static String encryptField(String field) {
        if (field != null && field.length() > 0) {
            try {
                // The bytes of the text are encrypted and Base64-encoded with flag 2. decryptField
                // decodes with the same flag, so stored values round-trip.
                field = new String(Base64.encode(Des3Utils.encrypt(
                        field.getBytes(),
                        "YOUR_CARD_DB_KEY"), 2));
            } catch (Exception ex) {
                WLogger.warn("DBCardUtils", "encode fail.", ex);
            }
        }
        return field;
    }

    /**
     * Mirrors encryptField: it Base64-decodes, then decrypts with the same key. On failure the
     * stored text is returned unchanged.
     */
    private static String decryptField(String field) {
        if (field != null && field.length() > 0) {
            try {
                byte[] data = Base64.decode(field, 2);
                field = new String(Des3Utils.decrypt(data, "YOUR_CARD_DB_KEY"));
            } catch (Exception ex) {
                WLogger.warn("DBCardUtils", "decode fail.", ex);
            }
        }
        return field;
    }

    private static SQLiteDatabase getDatabase(Context context) {
        return DbManager.getInstance(context).getDatabase();
    }

    private static SQLiteDatabase openDatabase(Context context) {
        return DbManager.getInstance(context).getDatabase();
    }

    /**
     * No sort order is given, so the list follows the order the query returns. A row that fails to
     * map adds a null element.
     */
    private static List<CardDetail> queryCardDetailsByWiFiType(Context context, String wifiType) {
        List<CardDetail> list = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = getDatabase(context);
            String sortOrder = null;
            c = db.query("card",
                    null,
                    "wifi_type=?", new String[]{String.valueOf(wifiType)}, null, null,
                    sortOrder, null
            );

            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    list.add(
                            cursorToCardDetail(c)
                    );

                    c.moveToNext();
                }
            }
        } catch (Exception ex) {
            WLogger.warn("DBCardUtils", "getCardDetailsByWiFiType fail.", ex);

        } finally {
            if (c != null) {
                c.close();
            }

        }

        return list;
    }

    /**
     * cardList is never null here: it is empty when no card of this type exists or the query
     * fails.
     */
    public static CardInfo buildCardInfo(Context context, String wifiType) {
        CardInfo info = new CardInfo();
        info.wifiType = wifiType;
        info.cardList = queryCardDetailsByWiFiType(context, wifiType);

        return info;
    }

    /**
     * 返回第一个非空的open_id
     */
    public static String getFirstOpenId(Context context) {
        // Scans all cards in no set order and returns the first decrypted open_id that is
        // non-empty, or null if there is none or the query fails. The finally block closes the
        // cursor even on the early return.
        Cursor c = null;
        try {
            SQLiteDatabase db = getDatabase(context);
            String sortOrder = null;
            c = db.query("card",
                    null, null, null, null, null,
                    sortOrder, null
            );

            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String openId = decryptField(
                            c.getString(c.getColumnIndex("open_id"))
                    );
                    if (openId != null && openId.length() > 0) {
                        return openId;
                    }

                    c.moveToNext();
                }
            }
        } catch (Exception ex) {
            WLogger.warn("DBCardUtils", "getAllCards fail.", ex);

        } finally {
            if (c != null) {
                c.close();
            }

        }

        return null;
    }

    /**
     * With isNewList every stored card is cleared first; otherwise only the WiFi types present in
     * list are cleared. For example, with stored types A, B and C and a list holding A (3 cards)
     * and B (2 cards), the rows of C stay and 5 rows are inserted.
     */
    public static void saveAllCards(
            Context context,
            List<CardInfo> list,
            boolean isNewList) {
        // This is fetched outside the try, so a failure here propagates before any transaction
        // starts.
        SQLiteDatabase database = openDatabase(context);
        try {
            database.beginTransaction();

            if (isNewList) {
                removeAllCards(context);
            } else {
                for (CardInfo info : list) {
                    removeCardsByWiFiType(context, info.wifiType);
                }
            }

            for (CardInfo info : list) {
                for (CardDetail item : info.cardList) {
                    // insertOrThrow turns a rejected row into an exception. A null list or null
                    // cardList also throws here. Either way setTransactionSuccessful is skipped.
                    database.insertOrThrow("card", null,
                            toContentValues(info.wifiType, item));
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            WLogger.warn("DBCardUtils", "saveAllCards fail.", ex);

        } finally {
            // When setTransactionSuccessful was not reached, endTransaction rolls the transaction
            // back instead of committing it.
            database.endTransaction();
        }
    }
}
