package com.sysaren.linkme.lib.biswifi.module.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sysaren.linkme.lib.biswifi.StandIn;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CardManagerTest {

    private final AccountManager account = AccountManager.getInstance();
    private final CardManager cards = CardManager.getInstance();

    @Before
    public void setUp() {
        StandIn.server();
        cards.setContext(RuntimeEnvironment.getApplication());
        cards.clearCards();
        account.setGuestToken("");
        account.setDeviceId("device-1");
    }

    /** "ok", or the error code and message. */
    private String refresh() throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        cards.refreshCards(0, new CardManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                result.complete("ok");
            }

            @Override
            public void onError(int code, String msg) {
                result.complete(code + " " + msg);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private void logIn(String session, String key) {
        account.setSessionId(session);
        account.setSecurityKey(key);
    }

    @Test
    public void userCardsAreFetchedDecryptedAndStored() throws Exception {
        logIn("session-1", "user-1-security-key-0123");
        assertEquals("ok", refresh());

        CardDetail cmcc = cards.getValidCard(true, "10003").cardList.get(0);
        assertEquals("13800000001", cmcc.getCardNum());
        assertEquals("cmcc-pwd-1", cmcc.getCardPwd());
        assertEquals("open-u1", cards.getDeviceKey());
        // A ChinaNet card sent without a type is taken as a 3A card while 3A is on.
        assertEquals(CardDetail.CARD_TYPE_3A, cards.getValidCard(true, "10002").cardList.get(0).getCardType());
    }

    @Test
    public void guestCardsAreFetchedDecryptedAndStored() throws Exception {
        logIn("", "");
        account.setGuestToken("guest-1");
        assertEquals("ok", refresh());

        CardDetail cmcc = cards.getValidCard(true, "10003").cardList.get(0);
        assertEquals("13900000009", cmcc.getCardNum());
        assertEquals("guest-pwd-9", cmcc.getCardPwd());
    }

    @Test
    public void failuresAreReported() throws Exception {
        logIn("session-gone", "user-1-security-key-0123");
        assertEquals("602 session expired", refresh());

        logIn("session-empty", "user-2-security-key-4567");
        assertEquals("-1 cards is null", refresh());

        StandIn.failWith("/pawf-core/rest/uclogin/linkme/v3/getCardInfo", 500);
        try {
            assertEquals("-1 error http code 500", refresh());
        } finally {
            StandIn.failWith("/pawf-core/rest/uclogin/linkme/v3/getCardInfo", 0);
        }
        assertNull(cards.getValidCard(false, "10003"));
    }
}
