/*
 * Singleton that serves Wi-Fi cards from the local store through CardUtils and refreshes them from
 * the server. setContext must be called before any store access. fetchCards checks that the
 * account has a security key (guest mode excepted), then runs a delayed CardQueryTask. On an HTTP
 * 200 for the same user, it decrypts and parses the card string, fills in missing ChinaNet card
 * types and hands the list back. fetchValidCard and refreshCards save the fetched lists without
 * replacing existing rows. fetchValidCard then re-reads the requested type from the store, so the
 * caller always receives the stored form and not the raw response.
 */
package com.sysaren.linkme.lib.biswifi.module.card;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.database.CardUtils;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.Des3Utils;
import com.sysaren.linkme.lib.biswifi.util.JsonUtils;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.util.Arrays;
import java.util.List;

public class CardManager {
    private static final Object instanceLock = new Object();

    private static volatile CardManager instance;

    public static CardManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new CardManager();
                }
            }
        }

        return instance;
    }

    /**
     * Used by every CardUtils call, so it must be set before the first lookup, save or clear.
     */
    private Context context;

    private CardManager() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void updateCardUsed(String wifiType, String cardNum, int used) {
        CardUtils.updateCardUsed(context, wifiType, cardNum, used);
    }

    // 以 "20" 或 "30" 开头的类型需要换成对应的查询值
    private String sanitizeId(String wifiType) {
        if (wifiType.startsWith("20")) {
            wifiType = "";
        } else if (wifiType.startsWith("30")) {
            wifiType = "";
        }

        return wifiType;
    }

    /**
     * Reads straight from the store on each call; nothing is cached here except the device key.
     */
    private CardInfo loadCard(String wifiType) {
        wifiType = sanitizeId(wifiType);
        return CardUtils.buildCardInfo(context, wifiType);
    }

    /**
     * Exands and FengChuan cards count as usable whenever the list is non-empty, whatever their
     * expiry. Any other type is judged only by its first detail, which must not have expired and
     * must be unused (used 0) or of type "1". For example, a future expiry with used 1 passes for
     * type "1" but fails for type "0".
     */
    public boolean isCardUsable(CardInfo card) {
        if (card != null && card.cardList != null && card.cardList.size() > 0) {
            WifiType type = WifiType.fromAppId(card.wifiType);

            if (type == WifiType.Exands || type == WifiType.FengChuan) {
                return true;
            }

            CardDetail detail = card.cardList.get(0);

            if (detail != null) {
                if (detail.getExpire() >= TimeUtils.currentTimeMillis()) {
                    if (detail.getUsed() == 0) {
                        return true;
                    } else if ("1".equals(detail.getCardType())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Also drops the cached device key so that the next getDeviceKey call reads the emptied store
     * again.
     */
    public void clearCards() {
        CardUtils.removeAllCards(context);
        cachedDeviceKey = null;
    }

    /**
     * replaceAll is passed through to CardUtils; both callers pass false.
     */
    private void saveCards(List<CardInfo> cards, boolean replaceAll) {
        if (cards != null) {
            CardUtils.saveAllCards(context, cards, replaceAll);
        }
    }

    /**
     * Guest responses are decrypted with SecureUtils.decryptDes3 and logged-in ones with Des3Utils
     * using the security key. The guest state is read at the time the response is parsed. Any
     * exception, a null decode or a null JSON result yields null, which fetchCards reports as
     * "cards is null". The returned list is fixed-size because it comes from Arrays.asList.
     */
    private List<CardInfo> parseCards(String cardEncrypted, String cardKey) {
        try {
            String cardString = null;
            if (AccountManager.getInstance().isGuestMode()) {
                cardString = SecureUtils.decryptDes3(cardEncrypted);
            } else {
                cardString = Des3Utils.decryptString(cardEncrypted, cardKey);
            }

            // The decrypted card text is logged only outside production.
            if (!WEnv.isPrd()) {
                WLogger.debug("", "card decode:" + cardString);
            }

            if (cardString != null) {
                CardInfo[] cards = JsonUtils.fromJson(cardString, CardInfo[].class);

                if (cards != null) {
                    return Arrays.asList(cards);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Every failure reaches callback.onError, with -1 for local checks and the server's code and
     * message when the response is not OK. Success reaches onCardsLoaded only with a non-empty
     * list.
     */
    private void fetchCards(String wifiType, long delayMillis, final CardListCallback callback) {
        // The key is captured once, so decryption uses the key that was current when the request
        // started.
        final String cardKey = AccountManager.getInstance().getSecurityKey();

        if (!AccountManager.getInstance().isGuestMode() && (cardKey == null || cardKey.length() == 0)) {
            WLogger.debug("", "security is empty.");
            if (callback != null) {
                callback.onError(-1, "security is null");
            }

            return;
        }

        // The flag is read once, so the request URL and the card type filled in for ChinaNet cards
        // come from the same value.
        final boolean useTelecom3A = WEnv.Flags.telecom3aEnabled;
        // A null user id at request time skips the user check. Otherwise a response that arrives
        // after the user id changed is rejected with "user change" and not delivered.
        final String oldUserId = AccountManager.getInstance().getUserId();
        new CardQueryTask(wifiType, useTelecom3A, new HttpListener<GetCardResponse>() {
            @Override
            public void onResult(HttpResult<GetCardResponse> result) {
                if (result.getCode() == 200) {
                    if (oldUserId == null || oldUserId.equals(AccountManager.getInstance().getUserId())) {
                        GetCardResponse response = result.getResponse();
                        if (response != null) {
                            if (response.isOK()) {
                                if (response.data != null) {
                                    List<CardInfo> cards = parseCards(response.data.cardInfos, cardKey);
                                    if (cards != null && cards.size() > 0) {
                                        // ChinaNet 卡未下发卡类型时，按是否支持3A补全
                                        for (CardInfo card : cards) {
                                            if (card != null) {
                                                WifiType type = WifiType.fromAppId(card.wifiType);
                                                if (type == WifiType.ChinaNet) {
                                                    if (card.cardList != null) {
                                                        for (CardDetail detail : card.cardList) {
                                                            if (detail != null && detail.getCardType() == null) {
                                                                // For example, with 3A enabled an untyped ChinaNet
                                                                // detail becomes "1", which isCardUsable accepts
                                                                // even after use.
                                                                if (useTelecom3A) {
                                                                    detail.setCardType("1");
                                                                } else {
                                                                    detail.setCardType("0");
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (callback != null) {
                                            callback.onCardsLoaded(cards);
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onError(-1, "cards is null");
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onError(-1, "response.data is null");
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(response.code(), response.msg());
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(-1, "response is null");
                            }
                        }
                    } else {
                        WLogger.debug("", "user change.");
                        if (callback != null) {
                            callback.onError(-1, "user change");
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(-1, "error http code " + result.getCode());
                    }
                }
            }
        }).delay(delayMillis);
    }


    /**
     * When forSelect is true and the stored card is usable, it is returned at once and no request
     * is made. Otherwise the server is queried, the results are merged into the store, and
     * loadCard is called again, which may return null if the store still holds no card of that
     * type.
     */
    public void fetchValidCard(boolean forSelect, final String wifiType, int delayMillis, final CardInfoCallback callback) {
        boolean needFetchCard = true;
        if (forSelect) {
            CardInfo cardInfo = loadCard(wifiType);
            if (isCardUsable(cardInfo)) {
                needFetchCard = false;
                if (callback != null) {
                    callback.onCardLoaded(cardInfo);
                }
            }
        }

        if (needFetchCard) {
            fetchCards(wifiType, delayMillis, new CardListCallback() {
                @Override
                public void onError(int code, String msg) {
                    if (callback != null) {
                        callback.onError(code, msg);
                    }
                }

                @Override
                public void onCardsLoaded(List<CardInfo> cards) {
                    saveCards(cards, false);
                    if (callback != null) {
                        callback.onCardLoaded(loadCard(wifiType));
                    }
                }
            });
        }
    }

    /**
     * Makes no network call. When forSelect is false, any non-empty stored card is returned even
     * if it has expired or been used. When forSelect is true, it must also pass isCardUsable.
     */
    public CardInfo getValidCard(boolean forSelect, String wifiType) {
        CardInfo cardInfo = loadCard(wifiType);
        if (cardInfo != null && cardInfo.cardList != null && cardInfo.cardList.size() > 0) {
            if (forSelect) {
                if (isCardUsable(cardInfo)) {
                    return cardInfo;
                }
            } else {
                return cardInfo;
            }
        }
        return null;
    }

    /**
     * Filled lazily from the store and reset by clearCards; an empty value is fetched again on the
     * next call.
     */
    private String cachedDeviceKey;

    public String getDeviceKey() {
        if (cachedDeviceKey == null || cachedDeviceKey.length() == 0) {
            cachedDeviceKey = CardUtils.getFirstOpenId(context);
        }

        return cachedDeviceKey;
    }

    /**
     * Fetches cards without naming a wifi type and merges them into the store; onSuccess carries
     * no card data.
     */
    public void refreshCards(long delayMillis, final CompletionCallback callback) {
        fetchCards("", delayMillis, new CardListCallback() {
            @Override
            public void onError(int code, String msg) {
                if (callback != null) {
                    callback.onError(code, msg);
                }
            }

            @Override
            public void onCardsLoaded(List<CardInfo> cards) {
                saveCards(cards, false);
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Package-private bridge between fetchCards and the public callbacks.
     */
    interface CardListCallback {
        void onError(int code, String msg);

        void onCardsLoaded(List<CardInfo> cards);
    }

    public interface CompletionCallback {
        void onSuccess();

        void onError(int code, String msg);
    }

    public interface CardInfoCallback {
        void onError(int code, String msg);

        void onCardLoaded(CardInfo cardInfo);
    }
}
