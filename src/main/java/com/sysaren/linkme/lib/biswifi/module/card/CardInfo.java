/*
 * Groups the card details that belong to one wifi type.
 */
package com.sysaren.linkme.lib.biswifi.module.card;

import java.util.List;

public class CardInfo {

    public String wifiType;

    public List<CardDetail> cardList;
}
