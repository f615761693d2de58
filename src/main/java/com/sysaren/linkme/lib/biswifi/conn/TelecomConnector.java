/*
 * Connects to a Wi-Fi item of the ChinaTelecom type by chaining steps. start() checks the licence
 * state recorded by init() and fetches cards. The card-finish message in onMessage leads to
 * joinWifi() and then checkNet(). If the network check fails, timer 10005 is armed and tryLogin()
 * walks the card list through cardIndex, handing the first valid card to the Telecom client. The
 * client's onLoginResult callback then stops the timer and reports the outcome. init() is expected
 * to run before start(), since it records the licence state and wires login results back. pause,
 * stop and timer expiry cancel or log out the client, and destroy releases it.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import android.content.Context;
import android.os.Message;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.card.CardDetail;
import com.sysaren.linkme.lib.biswifi.module.card.CardManager;
import com.sysaren.linkme.lib.biswifi.module.checknet.CheckCode;
import com.sysaren.linkme.lib.biswifi.module.checknet.ICheckListener;
import com.sysaren.linkme.lib.biswifi.module.checknet.NetCheck;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.third.telecom.LicenceMessages;
import com.sysaren.linkme.lib.biswifi.third.telecom.TelecomDialerListenerAdapter;
import com.sysaren.linkme.lib.biswifi.third.telecom.TelecomWifiClient;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.Base62;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.util.List;

class TelecomConnector extends AbstractWifiConn {
    private TelecomWifiClient loginClient;
    /**
     * Position in the card list of the next card to offer. It is private and only ever
     * incremented, so a later start() on the same instance continues after the cards already tried
     * instead of starting again from card 0.
     */
    private int cardIndex;
    /**
     * 0 means no licence problem is known. init() stores the client's licence code here, or -1
     * when client initialisation throws. start() skips card fetching whenever the value is
     * non-zero.
     */
    private int licenceState = 0;

    public TelecomConnector(Context context, WItem item, WConnInput input, IConnCallback callback) {
        super(context, item, input, callback);
        tag = "TelecomConnector";
        loginClient = new TelecomWifiClient(debug);
    }

    /************************************************************
     **********   wifi connect
     ************************************************************/
    private void joinWifi() {
        // Runs after message 1041 arrives with arg1 200. If already on item.ssid, it goes straight
        // to checkNet(). Otherwise it requests the network and waits up to connectTimeoutMs.
        WLogger.debug(tag, "wifi connect begin.");
        reportEvent(WConnEvent.ConnectEvent.WIFI_CONNECT_START);

        if (WifiUtils.isConnectedTo(context, item.ssid)) {
            WLogger.debug(tag, "wifi connect already.");
            reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_OK);
            checkNet();
        } else {
            WifiUtils.connectOrAddNetwork(context, item.ssid);
            // timeout to wait wifi connection
            startWaiter(connectTimeoutMs, new ResultCallback() {
                @Override
                public void onResult(int result, long cost) {
                    // Only results 0, -2, -3 and -4 are handled, and any other result is ignored.
                    // A cancel (-3) reports nothing, so whatever cancelled the wait owns the final
                    // status.
                    if (result == 0) {
                        WLogger.debug(tag, "wifi connect success.");
                        reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_OK);
                        checkNet();
                    } else if (result == -3) {
                        WLogger.debug(tag, "wifi connect cancel.");
                    } else if (result == -2) {
                        WLogger.debug(tag, "wifi connect timeout.");
                        reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_TIMEOUT);
                    } else if (result == -4) {
                        WLogger.debug(tag, "wifi connect disable.");
                        // The extra code CODE_WIFI_DISABLE lets listeners tell disabled Wi-Fi
                        // apart from other connect failures.
                        WConnExtra extra = new WConnExtra();
                        extra.code = WConnError.ExtraCode.CODE_WIFI_DISABLE;
                        extra.message = "wifi disable";
                        reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_FAIL, extra);
                    }
                }
            });
        }
    }

    /************************************************************
     **********   check network, wait the final network for user
     ************************************************************/
    private void checkNet() {
        // This is checked before the check starts and again inside the callback, because the
        // connector can become idle while the check is running; a late result must not report
        // anything.
        if (isIdle()) {
            WLogger.debug(tag, "check net ignore.");
        } else {
            reportEvent(WConnEvent.ConnectEvent.CHECK_NET_START);
            // 2000 and 10000 are passed to NetCheck as given. Only result code 1 is treated as
            // success.
            NetCheck.start(context, item.ssid, 2000, 10000, new ICheckListener() {
                @Override
                public void onResult(int code) {
                    WLogger.debug(tag, "check net." + CheckCode.getDescription(code));

                    if (isIdle()) {
                        WLogger.debug(tag, "check net result ignore.");
                    } else {
                        boolean success = code == 1;
                        if (success) {
                            reportStatus(WConnEvent.ConnectEvent.CHECK_NET_FINISH, WConnError.ERROR_OK);
                        } else {
                            // A failed check is reported as a resumable failure because the flow
                            // goes on to login rather than ending here.
                            reportStatus(WConnEvent.ConnectEvent.CHECK_NET_FINISH, WConnError.ERROR_FAIL_RESUME);
                        }

                        if (success) {
                            WConnExtra extra = new WConnExtra();
                            extra.code = WConnError.ExtraCode.CODE_CONNECT_NO_AUTH;
                            extra.message = "check net success";
                            // The network already works without login, so the whole connect ends
                            // successfully with CODE_CONNECT_NO_AUTH and no card is used.
                            reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK, extra);
                        } else {
                            // This arms the login timeout for waitTimeoutMs before the first
                            // attempt. If it fires, handleTimer cancels the login and reports a
                            // timeout.
                            restartTimer(10005, waitTimeoutMs);
                            reportEvent(WConnEvent.ConnectEvent.LOGON_START);
                            tryLogin();
                        }
                    }
                }
            });
        }
    }

    /************************************************************
     **********   login
     ************************************************************/
    private void tryLogin() {
        // Failure is reported here only when no card could be handed to the client. The timer is
        // stopped first so that handleTimer does not report a second, timeout result.
        if (isIdle()) {
            WLogger.debug(tag, "try login ignore.");
        } else if (!loginNextCard()) {
            stopTimer(10005);
            WConnExtra extra = new WConnExtra();
            extra.code = -1;
            extra.message = "";
            reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_FAIL, extra);
        }
    }

    /**
     * Returns true once a card's login has been issued; the actual result arrives later in
     * onLoginResult. Cards that fail isTimeCardValid are skipped by recursing. For example, with
     * three cards at index 0 where card 0 is invalid, cardIndex becomes 1 and card 1 is tried in
     * the same call. Returns false when the list is null, the list is exhausted, or loginClient is
     * null.
     */
    private boolean loginNextCard() {
        WLogger.debug(tag, "try login." + cardIndex);
        List<CardDetail> cardList = getCardList();
        if (cardList != null) {
            if (cardList.size() > cardIndex) {
                CardDetail retCard = cardList.get(cardIndex);
                if (loginClient != null) {
                    // The index is advanced before the attempt, so a skipped or failed card is
                    // never offered again by this instance.
                    cardIndex++;

                    if (debug) {
                        WLogger.debug(tag, "try login card " + retCard.getCardNum());
                    }
                    String username = retCard.getCardNum();
                    // Cards of type "1" get a generated timed password; all other cards use their
                    // stored password, which may be null.
                    String password = CardPasswordResolver.getCardPassword(context, retCard);
                    if (debug) {
                        WLogger.debug(tag, "try login " + username);
                    }
                    WConnExtra extra = new WConnExtra();
                    extra.code = 0;
                    extra.message = username;
                    // The card number travels in extra.message so listeners can see which card is
                    // being tried.
                    reportStatus(WConnEvent.ConnectEvent.LOGON_TRY_START, WConnError.ERROR_OK, extra);

                    if (!loginClient.isTimeCardValid(username, password)) {
                        WLogger.debug(tag, "not valid time card");
                        return loginNextCard();
                    }
                    // A failed login result does not come back here: onLoginResult ends the
                    // attempt and the remaining cards are left untried.
                    loginClient.login(username, password, -1);

                    // store
                    retCard.setUsed(retCard.getUsed() + 1);
                    CardManager.getInstance().updateCardUsed(item.appId, retCard.getCardNum(), retCard.getUsed());
                    return true;
                }
            } else {
                WLogger.debug(tag, "try login over.");
            }
        } else {
            WLogger.debug(tag, "try login no card.");
        }
        return false;
    }

    @Override
    protected int getType() {
        return WConnType.ChinaTelecom;
    }

    @Override
    public void start(int connectTimeoutMs) {
        super.start(connectTimeoutMs);

        // Any licence state other than 0 reports status 1011 with 302 and the licence code and
        // text, without fetching cards.
        if (licenceState == 0) {
            fetchCard(true, true, true);
        } else {
            WConnExtra extra = new WConnExtra();
            extra.code = licenceState;
            extra.message = LicenceMessages.licenceMessage(licenceState);
            reportStatus(1011, 302, extra);
        }
    }

    /**
     * Card progress arrives as messages. CARD_FINISH carries the server code in arg1 and the text
     * in obj; only code 200 continues to joinWifi.
     */
    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
        int what = msg.what;
        if (what == WConnEvent.ConnectEvent.CARD_START) {
            reportEvent(WConnEvent.ConnectEvent.CARD_START);
        } else if (what == WConnEvent.ConnectEvent.CARD_FINISH) {
            int code = msg.arg1;
            // The cast expects obj to be a String or null.
            String message = (String) msg.obj;
            if (code == 200) {
                reportStatus(WConnEvent.ConnectEvent.CARD_FINISH, WConnError.ERROR_OK);
                joinWifi();
            } else {
                WConnExtra extra = new WConnExtra();
                extra.code = code;
                extra.message = message;
                reportStatus(WConnEvent.ConnectEvent.CARD_FINISH, WConnError.ERROR_SERVER, extra);
            }
        }
    }

    @Override
    public void init() {
        super.init();

        if (loginClient != null) {
            try {
                // The listener is registered once here and serves every later start(), so its
                // callbacks check isIdle() before reporting.
                loginClient.init(context, new TelecomDialerListenerAdapter() {
                    @Override
                    public void onConnectionLost() {
                        super.onConnectionLost();
                    }

                    @Override
                    public void onLicenceStateMessage(int code) {
                        super.onLicenceStateMessage(code);
                        WLogger.debug(tag, "licence state." + code + ",msg:" + LicenceMessages.licenceMessage(code));
                        // The code is stored whether or not a connect is running; the next start()
                        // reads it.
                        licenceState = code;
                    }

                    @Override
                    public void onLoginResult(int code) {
                        super.onLoginResult(code);
                        WLogger.debug(tag, "login result." + code + ",msg:" + loginClient.getStatusMessage(code));
                        if (isIdle()) {
                            WLogger.debug(tag, "login result ignore.");
                        } else {
                            // Stopping the timer first keeps handleTimer from reporting a timeout
                            // after a real result.
                            stopTimer(10005);

                            // Code 0 finishes both the login step and the whole connect. Any other
                            // code is reported as a connector error with the client's status text.
                            if (code == 0) {
                                reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_OK);
                                reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK);
                            } else {
                                WConnExtra extra = new WConnExtra();
                                extra.code = code;
                                extra.message = loginClient.getStatusMessage(code);
                                reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_CONNECTOR, extra);
                            }
                        }
                    }

                    @Override
                    public void onLoginStatusMessage(int code, int step, int totalSteps) {
                        super.onLoginStatusMessage(code, step, totalSteps);
                        WLogger.debug(tag, "login status." + "code:" + code + ",step:" + step + "/" + totalSteps);
                        if (isIdle()) {
                            WLogger.debug(tag, "login status ignore.");
                        }
                    }

                    @Override
                    public void onLogoutStatusMessage(int code) {
                        super.onLogoutStatusMessage(code);
                        WLogger.debug(tag, "logout status." + code);

                        // Only logout codes 101 and 102 are reported; other codes are just logged.
                        // There is no isIdle() check here.
                        if (code == 101) {
                            reportStatus(WConnEvent.DisconnectEvent.DISCONNECT_FINISH, WConnError.ERROR_OK);
                        } else if (code == 102) {
                            reportStatus(WConnEvent.DisconnectEvent.DISCONNECT_FINISH, WConnError.ERROR_FAIL);
                        }
                    }
                });
            } catch (RuntimeException e) {
                // No licence file: CtWifiApi refuses to start, and start() reports the licence
                // failure.
                WLogger.warn(tag, "licence fail", e);
                licenceState = -1;
            }
        }
    }

    /************************************************************
     **********   survival, pause, stop, destroy
     ************************************************************/
    @Override
    protected void handleTimer(int id) {
        super.handleTimer(id);
        // On timeout, the pending login is cancelled before the timeout is reported, so a late
        // result is not acted on by the client.
        if (id == 10005) {
            WLogger.debug(tag, "login timeout.");
            if (loginClient != null) {
                loginClient.cancelLogin();
            }

            reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_TIMEOUT);
        }
    }

    @Override
    public void pause() {
        super.pause();
        // Pausing stops the login timeout and cancels any login in flight, but does not log out.
        stopTimer(10005);
        if (loginClient != null) {
            loginClient.cancelLogin();
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Unlike pause, stop logs the account out as well as stopping the timer.
        stopTimer(10005);
        if (loginClient != null) {
            loginClient.logout(-1);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (loginClient != null) {
            loginClient.release();
        }
    }

    /**
     * Builds the login password for a card from its card type and stored password.
     */
    private static class CardPasswordResolver {

        static String getCardPassword(Context context, CardDetail cardDetail) {
            if (cardDetail != null) {
                String cardType = cardDetail.getCardType();
                if (cardType != null && cardType.equals("1")) {
                    return buildTimedPassword(context, cardDetail);
                }
            }
            return getPlainPassword(cardDetail);
        }

        /**
         * Returns null for a null card or a card without a password.
         */
        private static String getPlainPassword(CardDetail cardDetail) {
            String pwd = null;
            if (cardDetail != null) {
                pwd = cardDetail.getCardPwd();
            }
            return pwd;
        }

        // "2" + card password + base62 server time in seconds + first 3 alphanumeric chars of its hash
        private static String buildTimedPassword(Context context, CardDetail cardDetail) {
            String password = null;

            if (cardDetail != null) {
                String cardPwd = cardDetail.getCardPwd();
                // A null or empty card password yields null, so no timed password is built from
                // it.
                if (cardPwd != null && cardPwd.length() > 0) {
                    // Server time in milliseconds is divided down to whole seconds; for example,
                    // 5000 ms becomes 5.
                    long timestamp = TimeUtils.getServerTime(context) / 1000;
                    final String timeBase62 = Base62.encode(timestamp);

                    String temp = '2' + cardPwd + timeBase62;
                    // Non-alphanumeric characters are stripped from the Des3 output and the first
                    // 3 left are kept. For example, password "abc", time "X" and suffix "k9Q" give
                    // "2abcXk9Q". The leading char '2' joins as text because a String follows it.
                    password = '2' + cardPwd + timeBase62 + SecureUtils.encryptDes3(temp).replaceAll("[^0-9a-zA-Z]", "").substring(0, 3);
                }
            }
            return password;
        }
    }
}
