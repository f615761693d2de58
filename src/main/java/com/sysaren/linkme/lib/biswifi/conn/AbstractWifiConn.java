/*
 * Base for Wi-Fi connectors that runs one connect attempt on a message handler. start marks the
 * attempt as connecting, reports CONNECT_START and arms a timeout message; subclasses then report
 * progress through reportStatus, which timestamps each event, works out phase durations and sends
 * a WConnDetail to tracking and to the caller's callback. The connecting flag gates the rest: a
 * finishing or unrecoverable event, pause, stop, destroy or the timeout clears it, and card
 * fetches and their late replies are dropped once it is clear. A NetworkMonitor and a polling
 * WaitTimer watch for the device to join the item's SSID, and card data comes from cache or a
 * remote fetch and is posted back as handler messages.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.card.CardDetail;
import com.sysaren.linkme.lib.biswifi.module.card.CardInfo;
import com.sysaren.linkme.lib.biswifi.module.card.CardManager;
import com.sysaren.linkme.lib.biswifi.module.config.ssid.SsidConfig;
import com.sysaren.linkme.lib.biswifi.module.config.ssid.SsidConfigMgr;
import com.sysaren.linkme.lib.biswifi.network.EmptyNetworkStateListener;
import com.sysaren.linkme.lib.biswifi.network.NetworkMonitor;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.tool.track.TrackDispatcher;
import com.sysaren.linkme.lib.biswifi.util.MainHandler;
import com.sysaren.linkme.lib.biswifi.util.TaskExecutor;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The constructor calls getType, so a subclass's getType runs before that subclass's own field
 * initializers and must not depend on them.
 */
abstract class AbstractWifiConn extends MainHandler implements IConnector {

    String tag = getClass().getSimpleName();

    Context context;

    int connType;
    /**
     * A random id made once per instance, carried by every WConnDetail this connector emits so one
     * attempt's reports can be grouped.
     */
    String connId;

    /**
     * Default limits in milliseconds; start takes its own timeout argument rather than reading
     * these.
     */
    int connectTimeoutMs = 30000;
    int waitTimeoutMs = 60000;
    int logoffTimeoutMs = 20000;

    boolean debug = !WEnv.isPrd();

    WItem item;
    WConnInput input;
    private IConnCallback callback;

    private WaitTimer waiter;

    private NetworkMonitor wifiMonitor;

    private boolean connecting;

    /**
     * Latest timestamp per event code; a repeated event overwrites the earlier time, so durations
     * are measured from the most recent START.
     */
    @SuppressLint("UseSparseArrays") private Map<Integer, Long> eventTimes = new HashMap<>();

    AbstractWifiConn(Context context, WItem item, WConnInput input, IConnCallback callback) {
        this.context = context;
        this.connId = UUID.randomUUID().toString();
        this.connType = getType();
        this.item = item;
        this.input = input;
        this.callback = callback;
        this.wifiMonitor = new NetworkMonitor(context);
        // The listener is registered and started here and released only in destroy, so it lives as
        // long as the connector.
        this.wifiMonitor.addListener(new EmptyNetworkStateListener() {
            @Override
            public void onAuthError() {
                // Auth errors abort the waiter (result -5) only for WEP or PSK items, or when item
                // is null; other security types only log and keep waiting.
                if (item != null && item.security != WItem.SECURITY_WEP && item.security != WItem.SECURITY_PSK) {
                    WLogger.debug(tag, "wifi password error ignore.");
                } else if (waiter != null) {
                    waiter.abort();
                }
            }

            @Override
            public void onWifiStateChanged(int state) {
                // A Wi-Fi state value of 1 cancels any running waiter, so its callback gets -4.
                if (state == 1) {
                    if (waiter != null) {
                        waiter.cancel();
                    }
                }
            }
        });
        this.wifiMonitor.start();
    }

    protected abstract int getType();

    @Override
    public void init() {
        WLogger.debug(tag, "init.");
    }

    /**
     * Both branches drop the current Wi-Fi; turning mobile data off skips the disconnect only when
     * the SSID's config marks whitelist support.
     */
    void enableMobileData(boolean enable) {
        if (enable) {
            WifiUtils.disconnect(context);
        } else {
            SsidConfig ssidConfig = SsidConfigMgr.getInstance().getSsidConfig(item.ssid);
            if (ssidConfig == null || ssidConfig.isSupportWhiteList != SsidConfig.WHITE_LIST_SUPPORTED) {
                WifiUtils.disconnect(context);
            }
        }
    }

    void reportStatus(int event, int errcode) {
        reportStatus(event, errcode, null);
    }

    /**
     * Copies the serial and group fields from input into extra, so callers need not fill them,
     * then updates the connecting state before timing and dispatch.
     */
    void reportStatus(int event, int errcode, WConnExtra extra) {
        if (extra == null) {
            extra = new WConnExtra();
        }
        if (input != null) {
            extra.serial = input.serial;
            extra.serialType = input.serialType;
            extra.serialMode = input.serialMode;
            extra.serialDecision = input.serialDecision;
            extra.group = input.group;
        }
        // CONNECT_FINISH ends the attempt; any other valid connect event ends it too when its
        // error code is unrecoverable, in both cases cancelling the timeout message.
        if (event == WConnEvent.ConnectEvent.CONNECT_FINISH) {
            connecting = false;
            stopConnectTimeout();
        } else if (WConnEvent.ConnectEvent.isValid(event)) {
            if (WConnError.isUnContinuable(errcode)) {
                connecting = false;
                stopConnectTimeout();
            }
        }
        // The time is stored before elapsedMs runs, so a FINISH event is measured against its
        // START recorded earlier.
        long now = TimeUtils.currentTimeMillis();
        eventTimes.put(event, now);
        int timeCost = elapsedMs(now, event);
        WConnDetail wConnDetail = new WConnDetail(connId, now, timeCost, connType, event, errcode, extra);
        trackStatus(event, errcode, extra, item, wConnDetail);
        if (callback != null) {
            callback.onConnectStatus(item, wConnDetail);
        }
    }

    // Time in ms since the matching begin event, or -1 if unknown
    private int elapsedMs(long now, int event) {
        // Each FINISH pairs only with its own START: CARD_START at 1000 and CARD_FINISH at 1450
        // gives 450, while a missing start, a clock that did not move forward, or an event with no
        // pair leaves -1.
        int cost = -1;
        if (eventTimes != null) {
            if (event == WConnEvent.ConnectEvent.CARD_FINISH) {
                if (eventTimes.containsKey(WConnEvent.ConnectEvent.CARD_START)) {
                    long begin = eventTimes.get(WConnEvent.ConnectEvent.CARD_START);
                    if (now > begin) {
                        cost = (int) (now - begin);
                    }
                }
            } else if (event == WConnEvent.ConnectEvent.PORTAL_FINISH) {
                if (eventTimes.containsKey(WConnEvent.ConnectEvent.PORTAL_START)) {
                    long begin = eventTimes.get(WConnEvent.ConnectEvent.PORTAL_START);
                    if (now > begin) {
                        cost = (int) (now - begin);
                    }
                }
            } else if (event == WConnEvent.ConnectEvent.PASSWORD_FINISH) {
                if (eventTimes.containsKey(WConnEvent.ConnectEvent.PASSWORD_START)) {
                    long begin = eventTimes.get(WConnEvent.ConnectEvent.PASSWORD_START);
                    if (now > begin) {
                        cost = (int) (now - begin);
                    }
                }
            } else if (event == WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH) {
                if (eventTimes.containsKey(WConnEvent.ConnectEvent.WIFI_CONNECT_START)) {
                    long begin = eventTimes.get(WConnEvent.ConnectEvent.WIFI_CONNECT_START);
                    if (now > begin) {
                        cost = (int) (now - begin);
                    }
                }
            } else if (event == WConnEvent.ConnectEvent.CHECK_NET_FINISH) {
                if (eventTimes.containsKey(WConnEvent.ConnectEvent.CHECK_NET_START)) {
                    long begin = eventTimes.get(WConnEvent.ConnectEvent.CHECK_NET_START);
                    if (now > begin) {
                        cost = (int) (now - begin);
                    }
                }
            } else if (event == WConnEvent.ConnectEvent.VERITY_NET_FINISH) {
                if (eventTimes.containsKey(WConnEvent.ConnectEvent.VERITY_NET_START)) {
                    long begin = eventTimes.get(WConnEvent.ConnectEvent.VERITY_NET_START);
                    if (now > begin) {
                        cost = (int) (now - begin);
                    }
                }
            } else if (event == WConnEvent.ConnectEvent.LOGON_FINISH) {
                if (eventTimes.containsKey(WConnEvent.ConnectEvent.LOGON_START)) {
                    long begin = eventTimes.get(WConnEvent.ConnectEvent.LOGON_START);
                    if (now > begin) {
                        cost = (int) (now - begin);
                    }
                }
            } else if (event == WConnEvent.ConnectEvent.CONNECT_FINISH) {
                if (eventTimes.containsKey(WConnEvent.ConnectEvent.CONNECT_START)) {
                    long begin = eventTimes.get(WConnEvent.ConnectEvent.CONNECT_START);
                    if (now > begin) {
                        cost = (int) (now - begin);
                    }
                }
            }
        }
        return cost;
    }

    /**
     * Every report goes to tracking; an unrecoverable error on a connect phase also gets a
     * synthetic CONNECT_FINISH so tracking sees the attempt close, although the callback only
     * receives the original event.
     */
    private void trackStatus(int event, int errcode, WConnExtra extra, WItem item, WConnDetail wConnDetail) {
        TrackDispatcher.notifyConnect(item, wConnDetail);
        if (event != WConnEvent.ConnectEvent.CONNECT_FINISH) {
            if (WConnEvent.ConnectEvent.isValid(event)) {
                if (WConnError.isUnContinuable(errcode)) {
                    long now = TimeUtils.currentTimeMillis();
                    eventTimes.put(WConnEvent.ConnectEvent.CONNECT_FINISH, now);
                    int cost = elapsedMs(now, WConnEvent.ConnectEvent.CONNECT_FINISH);
                    // Only group, serial, serialType and extraString carry over; code is set to -1
                    // and the message names the event that failed.
                    WConnExtra wConnExtra = new WConnExtra();
                    wConnExtra.group = extra.group;
                    wConnExtra.serial = extra.serial;
                    wConnExtra.serialType = extra.serialType;
                    wConnExtra.code = -1;
                    wConnExtra.message = WConnEvent.getDescription(event);
                    wConnExtra.extraString = extra.extraString;
                    WConnDetail wConnStatus = new WConnDetail(connId, now, cost, connType, WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_FAIL, wConnExtra);
                    TrackDispatcher.notifyConnect(item, wConnStatus);
                }
            }
        }
    }

    void reportEvent(int event) {
        reportStatus(event, WConnError.ERROR_OK);
    }

    /**
     * A timeout of zero or less arms no timer, so the attempt runs until something else finishes
     * it.
     */
    private void startConnectTimeout(int timeoutMs) {
        if (timeoutMs > 0) {
            restartTimer(10001, (long) timeoutMs);
        }
    }

    private void stopConnectTimeout() {
        stopTimer(10001);
    }

    /**
     * Stopping the previous waiter makes its worker exit and report -3 to its own callback before
     * the new one starts, so at most one waiter is live.
     */
    void startWaiter(int timeoutMs, ResultCallback callback) {
        if (waiter != null) {
            waiter.stop();
        }
        waiter = new WaitTimer(context, item.ssid, timeoutMs, callback);
        waiter.start();
    }

    private void cancelWaiter() {
        if (waiter != null) {
            waiter.stop();
        }
    }

    /**
     * connecting is set before CONNECT_START is reported so that reportStatus and fetchCard treat
     * the attempt as active from the first event.
     */
    @Override
    public void start(int timeoutMs) {
        WLogger.debug(tag, "connect.");
        connecting = true;
        reportEvent(WConnEvent.ConnectEvent.CONNECT_START);
        startConnectTimeout(timeoutMs);
    }

    /**
     * This implementation passes on only codes that TimerEvent.isValid accepts; other whats are
     * ignored here.
     */
    @Override
    protected void onMessage(Message msg) {
        int what = msg.what;
        if (WConnEvent.TimerEvent.isValid(what)) {
            handleTimer(what);
        }
    }

    /**
     * The cancel result is reported only if an attempt was still running, so a second pause or a
     * pause after finish emits nothing.
     */
    @Override
    public void pause() {
        WLogger.debug(tag, "cancel connect.");
        cancelWaiter();
        stopConnectTimeout();
        // 报告失败状态
        if (connecting) {
            connecting = false;
            reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_CANCEL);
        }
    }

    /**
     * Unlike pause, no CONNECT_FINISH is reported; the attempt simply goes idle and
     * DISCONNECT_START is emitted.
     */
    @Override
    public void stop() {
        WLogger.debug(tag, "disconnect.");
        connecting = false;
        cancelWaiter();
        stopConnectTimeout();
        reportEvent(WConnEvent.DisconnectEvent.DISCONNECT_START);
    }

    /**
     * Clears every timer this class uses and the monitor listener; later card replies see the
     * connector idle and are dropped.
     */
    @Override
    public void destroy() {
        WLogger.debug(tag, "release.");
        connecting = false;
        cancelWaiter();
        stopConnectTimeout();
        stopTimer(10005);
        stopTimer(10006);
        release();
        if (wifiMonitor != null) {
            wifiMonitor.release();
        }
    }

    /**
     * Timer 10001 ends the attempt with a timeout report; timer 10005 makes it idle silently with
     * no status event.
     */
    protected void handleTimer(int what) {
        if (what == 10001) {
            WLogger.debug(tag, "connect timeout.");
            connecting = false;
            cancelWaiter();
            stopTimer(10005);
            reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_TIMEOUT);
        } else if (what == 10005) {
            connecting = false;
            cancelWaiter();
            stopConnectTimeout();
        }
    }

    void stopTimer(int what) {
        removeMessages(what);
    }

    /**
     * Removing pending messages first keeps at most one queued message per what, so re-arming
     * pushes the deadline back instead of adding a second one.
     */
    void restartTimer(int what, long timeoutMs) {
        stopTimer(what);
        sendMessageDelayed(what, timeoutMs);
    }

    boolean isIdle() {
        return !connecting;
    }

    public WItem getItem() {
        return item;
    }

    /**
     * 获取卡逻辑
     */
    private CardInfo cardInfo;

    /**
     * Returns null when no card has been fetched or the list is null or empty; getOpenId and
     * getOpenKey inherit that null.
     */
    CardDetail getFirstCard() {
        if (cardInfo != null) {
            List<CardDetail> cardDetails = cardInfo.cardList;
            if (cardDetails != null) {
                if (cardDetails.size() > 0) {
                    return cardDetails.get(0);
                }
            }
        }
        return null;
    }

    String getOpenId() {
        CardDetail card = getFirstCard();
        return (card != null) ? card.getOpenId() : null;
    }

    String getOpenKey() {
        CardDetail card = getFirstCard();
        return (card != null) ? card.getOpenKey() : null;
    }

    List<CardDetail> getCardList() {
        return (cardInfo != null) ? cardInfo.cardList : null;
    }

    /**
     * Tries the cache first, then fetches over cellular, with no fallback to an expired card on
     * error.
     */
    void fetchCardWithCache() {
        fetchCard(true, true, false);
    }

    /**
     * Every outcome is posted as a CARD_FINISH message: arg 200 on success, or the error code with
     * the message as obj, so handling runs through the handler queue rather than inside the
     * callback.
     */
    void fetchCard(final boolean useCache, final boolean cellular, final boolean useExpired) {
        if (isIdle()) {
            WLogger.debug(tag, "get card ignore.");
            return;
        }
        WLogger.debug(tag, "get card begin.");
        // CARD_START is posted before any lookup, and its handling presumably records the start
        // time that elapsedMs uses for CARD_FINISH.
        sendMessage(WConnEvent.ConnectEvent.CARD_START);
        if (useCache) {
            CardInfo card = CardManager.getInstance().getValidCard(true, item.wifiType.getId());
            if (card != null) {
                WLogger.debug(tag, "get card success, use cache card.");
                cardInfo = card;
                sendMessageWithArgs(WConnEvent.ConnectEvent.CARD_FINISH, 200);
                return;
            }
        }
        // Going over cellular disconnects Wi-Fi via enableMobileData(true) and passes a 2000 ms
        // delay to the remote fetch.
        int delay = 0;
        if (cellular) {
            WLogger.debug(tag, "get card transport cellular.");
            enableMobileData(true);
            delay = 2000;
        } else {
            WLogger.debug(tag, "get card transport current.");
        }
        WLogger.debug(tag, "get card remote. delay " + delay);
        CardManager.getInstance().fetchValidCard(false, item.appId, delay, new CardManager.CardInfoCallback() {
            @Override
            public void onError(int errcode, String errmsg) {
                WLogger.debug(tag, "get card fail." + errcode);
                // The reply can arrive after pause, stop, timeout or destroy; checking isIdle
                // again drops it then, so cardInfo is not touched.
                if (isIdle()) {
                    WLogger.debug(tag, "get card ignore.");
                    return;
                }
                // With useExpired, getValidCard(false, ...) is tried as a fallback before the
                // fetch error is passed on.
                if (useExpired) {
                    CardInfo card = CardManager.getInstance().getValidCard(false, item.wifiType.getId());
                    if (card != null) {
                        WLogger.debug(tag, "get card success, use expired card.");
                        cardInfo = card;
                        sendMessageWithArgs(WConnEvent.ConnectEvent.CARD_FINISH, 200);
                        return;
                    }
                    sendMessageWithObj(WConnEvent.ConnectEvent.CARD_FINISH, errcode, 0, errmsg);
                } else {
                    sendMessageWithObj(WConnEvent.ConnectEvent.CARD_FINISH, errcode, 0, errmsg);
                }
            }

            @Override
            public void onCardLoaded(CardInfo v) {
                WLogger.debug(tag, "get card success.");
                if (isIdle()) {
                    WLogger.debug(tag, "get card ignore.");
                    return;
                }
                cardInfo = v;
                sendMessageWithArgs(WConnEvent.ConnectEvent.CARD_FINISH, 200);
            }
        });
    }

    /**
     * code is 0 when the SSID is joined, -2 on timeout, -3 when stopped, -4 when cancelled and -5
     * when aborted; elapsedMs is the time at the last poll.
     */
    interface ResultCallback {
        void onResult(int code, long elapsedMs);
    }

    /**
     * Polls on a TaskExecutor thread while the flags are written from the handler and monitor
     * threads, which is why they are volatile.
     */
    private static class WaitTimer {

        private final Object lock = new Object();

        private Context context;
        private String ssid;
        private ResultCallback callback;
        private long timeoutMs;

        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean aborted;

        WaitTimer(Context context, String ssid, long timeoutMs, ResultCallback callback) {
            this.context = context;
            this.ssid = ssid;
            this.timeoutMs = timeoutMs;
            this.callback = callback;
        }

        void stop() {
            running = false;
        }

        void cancel() {
            cancelled = true;
        }

        void abort() {
            aborted = true;
        }

        /**
         * A timeout of -1 never expires; with a timeout of 0 the first check still passes because
         * elapsed starts at 0 and the test is strictly greater.
         */
        private boolean isTimedOut(long elapsedMs) {
            if (timeoutMs == -1L) {
                return false;
            }
            if (elapsedMs > timeoutMs) {
                return true;
            }
            return false;
        }

        /**
         * The flags are reset before the task is queued, so a stop, cancel or abort that comes
         * after start is seen on the next poll.
         */
        public void start() {
            running = true;
            cancelled = false;
            aborted = false;
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        long beginMs = TimeUtils.currentTimeMillis();
                        long elapsedMs = 0L;
                        // Poll once a second until connected to the ssid or stopped
                        while (running && !cancelled && !aborted && !isTimedOut(elapsedMs)
                                && !WifiUtils.isConnectedTo(context, ssid)) {
                            // Elapsed time is updated after the loop condition is checked, so a
                            // timeout is noticed up to one poll late; with 60000 ms it fires after
                            // roughly 61 polls.
                            elapsedMs = TimeUtils.currentTimeMillis() - beginMs;
                            try {
                                lock.wait(1000);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        int code;
                        // Checked in priority order: stop beats cancel, cancel beats abort, and
                        // abort beats timeout when more than one applies.
                        if (running == false) {
                            code = -3;
                        } else if (cancelled == true) {
                            code = -4;
                        } else if (aborted == true) {
                            code = -5;
                        } else if (isTimedOut(elapsedMs) == true) {
                            code = -2;
                        } else {
                            code = 0;
                        }
                        if (callback != null) {
                            callback.onResult(code, elapsedMs);
                        }
                    }
                }
            });
        }

    }

}
