/*
 * Gson-mapped description of one card, holding its credentials, area code, expiry, a used flag and
 * a card type of CARD_TYPE_NORMAL or CARD_TYPE_3A; CardManager fills in the type for ChinaNet
 * cards that arrive without one.
 */
package com.sysaren.linkme.lib.biswifi.module.card;

import com.google.gson.annotations.SerializedName;

public class CardDetail {

    /**
     * 非3A卡
     */
    public static final String CARD_TYPE_NORMAL = "0";
    /**
     * 3A卡
     */
    public static final String CARD_TYPE_3A = "1";


    private String openKey;

    /**
     * Read from the JSON key openid rather than the field name.
     */
    @SerializedName("openid")
    private String openId;

    private String cardNum;

    private String cardPwd;

    private String areaCode;

    /**
     * CardManager.isCardUsable compares this against TimeUtils.currentTimeMillis, so the card
     * counts as unexpired up to and including that instant.
     */
    private long expire;

    /**
     * CardManager treats 0 as unused; any other value makes a normal card unusable, while a card
     * of type "1" stays usable.
     */
    private int used;

    /**
     * 卡类型
     * {@link #CARD_TYPE_3A}
     * {@link #CARD_TYPE_NORMAL}
     */
    private String cardType;

    public String getAreaCode() {
        return areaCode;
    }

    public String getCardNum() {
        return cardNum;
    }

    public String getCardPwd() {
        return cardPwd;
    }

    public String getCardType() {
        return cardType;
    }

    public long getExpire() {
        return expire;
    }

    public String getOpenId() {
        return openId;
    }

    public String getOpenKey() {
        return openKey;
    }

    public int getUsed() {
        return used;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public void setCardPwd(String cardPwd) {
        this.cardPwd = cardPwd;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setOpenKey(String openKey) {
        this.openKey = openKey;
    }

    public void setUsed(int used) {
        this.used = used;
    }
}
