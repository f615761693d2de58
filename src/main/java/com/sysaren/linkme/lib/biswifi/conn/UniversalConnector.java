/*
 * Connects to a Wi-Fi item of the universal type. It first gets portal info, either cached per
 * appId or fetched asynchronously with mobile data turned on, then fetches the card, joins the
 * SSID and checks the network. If the check fails, timer 10005 bounds a login by UaConnector. That
 * login is posted to a main-looper Handler and given the item, the first card and the stored
 * portalInfo. init() registers the callback whose success or failure stops the timer and reports
 * the login result. portalInfo is the state shared between start() and the login.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.checknet.CheckCode;
import com.sysaren.linkme.lib.biswifi.module.checknet.ICheckListener;
import com.sysaren.linkme.lib.biswifi.module.checknet.NetCheck;
import com.sysaren.linkme.lib.biswifi.module.portal.PortalInfo;
import com.sysaren.linkme.lib.biswifi.module.portal.PortalManager;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.third.redirect.ConnectCallback;
import com.sysaren.linkme.lib.biswifi.third.redirect.UaConnector;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

class UniversalConnector extends AbstractWifiConn {
    /**
     * Set in start() from the cache or the async fetch, and read when the login runs. It keeps its
     * last value across later starts.
     */
    private PortalInfo portalInfo;
    private UaConnector loginClient;

    UniversalConnector(Context context, WItem item, WConnInput input, IConnCallback callback) {
        super(context, item, input, callback);
        tag = "UniversalConnector";
        // The flag true is passed to UaConnector as given, rather than the base class debug
        // setting.
        loginClient = new UaConnector(true);
    }

    /************************************************************
     **********   wifi connect
     ************************************************************/
    private void joinWifi() {
        // The steps match the Telecom flow, except that a disabled-Wi-Fi result (-4) reports a
        // plain failure with no extra code.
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
                    // Results other than 0, -2, -3 and -4 are ignored. A cancel (-3) reports
                    // nothing.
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
                        reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_FAIL);
                    }
                }
            });
        }
    }

    /************************************************************
     **********   check network, wait the final network for user
     ************************************************************/
    private void checkNet() {
        if (isIdle()) {
            WLogger.debug(tag, "check net ignore.");
        } else {
            reportEvent(WConnEvent.ConnectEvent.CHECK_NET_START);
            // 1000 and 10000 are passed to NetCheck as given. Only result code 1 counts as
            // success.
            NetCheck.start(context, item.ssid, 1000, 10000, new ICheckListener() {
                @Override
                public void onResult(int code) {
                    WLogger.debug(tag, "check net. code = " + CheckCode.getDescription(code));

                    // The connector may have become idle while the check ran, so a late result
                    // reports nothing.
                    if (isIdle()) {
                        WLogger.debug(tag, "check net result ignore.");
                    } else {
                        boolean success = (code == 1);
                        if (success) {
                            reportStatus(WConnEvent.ConnectEvent.CHECK_NET_FINISH, WConnError.ERROR_OK);
                        } else {
                            reportStatus(WConnEvent.ConnectEvent.CHECK_NET_FINISH, WConnError.ERROR_FAIL_RESUME);
                        }

                        if (success) {
                            WConnExtra extra = new WConnExtra();
                            extra.code = WConnError.ExtraCode.CODE_CONNECT_NO_AUTH;
                            extra.message = "check net success";
                            // Working network without login ends the connect here with
                            // CODE_CONNECT_NO_AUTH; no portal login is made.
                            reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK, extra);
                        } else {
                            // This arms the login timeout before login begins. handleTimer cancels
                            // the client and reports a timeout if no result comes first.
                            restartTimer(10005, waitTimeoutMs);
                            reportEvent(WConnEvent.ConnectEvent.LOGON_START);
                            startConnect();
                        }
                    }

                }
            });
        }
    }

    /************************************************************
     **********   login
     ************************************************************/
    private void startConnect() {
        if (isIdle()) {
            WLogger.debug(tag, "doConnect ignore.");
        } else {
            WLogger.debug(tag, "connect begin.");
            // Login is posted as a message rather than called directly, so UaConnector.connect
            // always runs on the main looper.
            loginHandler.sendEmptyMessage(EVENT_CONN);
        }
    }

    /************************************************************
     **********   inner event to process
     ************************************************************/
    private static final int EVENT_CONN = 1;

    /**
     * Each connector has its own Handler on the main looper. It reacts only to EVENT_CONN, and
     * only while loginClient exists.
     */
    private Handler loginHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == EVENT_CONN && loginClient != null) {
                // Only the first card is used. -1 is passed as given.
                loginClient.connect(item, getFirstCard(), portalInfo, -1);
            }
        }
    };

    @Override
    protected int getType() {
        return WConnType.Universal;
    }

    @Override
    public void start(int connectTimeoutMs) {
        super.start(connectTimeoutMs);

        WLogger.debug(tag, "get portal begin.");
        reportEvent(WConnEvent.ConnectEvent.PORTAL_START);


        // A cached portal for this appId skips the network fetch entirely.
        PortalInfo portalCache = PortalManager.getInstance().getPortalInfo(item.appId);
        if (portalCache != null) {
            WLogger.debug(tag, "get portal success, use cache portal.");

            // This is checked even on the cached path, so a connector that is already idle does
            // not move on to the card step.
            if (isIdle()) {
                WLogger.debug(tag, "get portal ignore.");
            } else {
                portalInfo = portalCache;
                reportStatus(WConnEvent.ConnectEvent.PORTAL_FINISH, WConnError.ERROR_OK);
                onPortalReady();
            }
        } else {
            // Mobile data is turned on only when no cached portal exists and one must be fetched.
            enableMobileData(true);
            PortalManager.getInstance().getPortalInfoAsync(false, item.appId, 2000, new PortalManager.PortalListener() {////2秒为最大时间
                @Override
                public void onError(int code, String message) {
                    WLogger.debug(tag, "get portal fail, code:" + code + ",message:" + message);

                    if (isIdle()) {
                        WLogger.debug(tag, "get portal ignore.");
                    } else {
                        WConnExtra extra = new WConnExtra();
                        extra.code = code;
                        extra.message = message;
                        // A portal error ends the flow here with ERROR_SERVER and the server's
                        // code and text, and no card is fetched.
                        reportStatus(WConnEvent.ConnectEvent.PORTAL_FINISH, WConnError.ERROR_SERVER, extra);
                    }
                }

                @Override
                public void onPortalInfo(PortalInfo portal) {
                    WLogger.debug(tag, "get portal success.");

                    if (isIdle()) {
                        WLogger.debug(tag, "get portal ignore.");
                    } else {
                        // The fetched portal is kept for the later login call made through
                        // loginHandler.
                        portalInfo = portal;
                        reportStatus(WConnEvent.ConnectEvent.PORTAL_FINISH, WConnError.ERROR_OK);
                        onPortalReady();
                    }
                }
            });
        }
    }

    /**
     * With the portal known, the card comes next; its result arrives in onMessage.
     */
    private void onPortalReady() {
        fetchCardWithCache();
    }

    /**
     * CARD_FINISH with arg1 200 moves on to joinWifi(). Any other code is reported as a server
     * error, with obj cast to the message text.
     */
    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
        int what = msg.what;
        if (what == WConnEvent.ConnectEvent.CARD_START) {
            reportEvent(WConnEvent.ConnectEvent.CARD_START);
        } else if (what == WConnEvent.ConnectEvent.CARD_FINISH) {
            int code = msg.arg1;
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
            // Registered once. Both callbacks check isIdle() because they can arrive after pause
            // or stop.
            loginClient.init(context, new ConnectCallback() {
                @Override
                public void onSuccess() {
                    WLogger.debug(tag, "login success.");

                    if (isIdle()) {
                        WLogger.debug(tag, "login success ignore.");
                    } else {
                        // The timer is stopped before reporting, so handleTimer cannot add a
                        // timeout after a real result.
                        stopTimer(10005);
                        reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_OK);
                        reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK);
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    WLogger.debug(tag, "login fail. code:" + code + ", message:" + message);

                    if (isIdle()) {
                        WLogger.debug(tag, "login fail ignore.");
                    } else {
                        // A failed login is reported as a connector error with the client's code
                        // and message; no other card is tried.
                        stopTimer(10005);
                        WConnExtra extra = new WConnExtra();
                        extra.code = code;
                        extra.message = message;
                        reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_CONNECTOR, extra);
                    }
                }
            });
        }
    }

    /************************************************************
     **********   survival, pause, stop, destroy
     ************************************************************/
    @Override
    protected void handleTimer(int id) {
        super.handleTimer(id);
        // The client is cancelled before the timeout is reported, so its late callbacks are not
        // acted on.
        if (id == 10005) {
            WLogger.debug(tag, "logon timeout.");
            if (loginClient != null) {
                loginClient.cancel();
            }
            reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_TIMEOUT);
        }
    }

    @Override
    public void pause() {
        super.pause();
        // Only the login timeout is stopped; the client is not cancelled, so a login already
        // running can still call back.
        stopTimer(10005);
    }

    @Override
    public void stop() {
        super.stop();
        // Only the timer is stopped; no logout is sent to the client.
        stopTimer(10005);
    }

    @Override
    public void destroy() {
        super.destroy();
        // The client is released last, after the base class has torn down its own state.
        if (loginClient != null) {
            loginClient.release();
        }
    }
}
