/*
 * Connects to one WItem hotspot in stages: a card fetch, then on code 200 a Wi-Fi join, then a
 * reachability check. Only when that check fails does it run an environment check and log on
 * through a static helper, which the constructor configures with the server URL and SSID. Logon
 * and logout results come back as Messages on two main-looper handlers that hold this connector
 * through one WeakReference, so a pending result does not keep the connector reachable. Card,
 * check, environment and login results are dropped once isIdle is true; the logout result is
 * handled regardless. stop sends a logout with the open key and waitTimeoutMs.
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
import com.sysaren.linkme.lib.biswifi.module.config.global.GlobalConfigMgr;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.third.chinamobile.ChinaMobileWifiHelper;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.lang.ref.WeakReference;

class MobileConnector extends AbstractWifiConn {

    private LoginHandler loginHandler;

    private LogoutHandler logoutHandler;

    MobileConnector(Context context, WItem item, WConnInput input, IConnCallback callback) {
        super(context, item, input, callback);
        tag = "MobileConnector";
        // The static helper is configured on each construction with the debug flag, the server URL
        // from GlobalConfigMgr and this item's SSID.
        ChinaMobileWifiHelper.init(context, debug);
        String logonUrl = GlobalConfigMgr.getInstance().getServerUrl();
        ChinaMobileWifiHelper.initEnvDefault(logonUrl, item.ssid);
        // Both handlers share this one weak reference. If the connector is collected, get returns
        // null and their results are dropped.
        WeakReference<MobileConnector> weak = new WeakReference<>(this);
        loginHandler = new LoginHandler(tag, weak);
        logoutHandler = new LogoutHandler(tag, weak);
    }

    @Override
    protected int getType() {
        return WConnType.ChinaMobile;
    }

    @Override
    public void start(int connectTimeoutMs) {
        super.start(connectTimeoutMs);
        fetchCardWithCache();
    }

    @Override
    protected void onMessage(Message message) {
        super.onMessage(message);
        int what = message.what;
        if (what == WConnEvent.ConnectEvent.CARD_START) {
            reportEvent(WConnEvent.ConnectEvent.CARD_START);
        } else if (what == WConnEvent.ConnectEvent.CARD_FINISH) {
            // A card result that arrives after the connector has gone idle is dropped without
            // reporting any status.
            if (isIdle()) {
                WLogger.debug(tag, "card finish ignore.");
                return;
            }
            int code = message.arg1;
            String msg = (String) message.obj;
            if (code == 200) {
                reportStatus(WConnEvent.ConnectEvent.CARD_FINISH, WConnError.ERROR_OK);
                joinWifi();
            } else {
                WConnExtra extra = new WConnExtra();
                extra.code = code;
                extra.message = msg;
                reportStatus(WConnEvent.ConnectEvent.CARD_FINISH, WConnError.ERROR_SERVER, extra);
            }
        }
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void stop() {
        super.stop();
        // Runs after the superclass stop; the logout outcome arrives on logoutHandler.
        ChinaMobileWifiHelper.logout(logoutHandler, getOpenKey(), waitTimeoutMs);
    }

    @Override
    public void destroy() {
        super.destroy();
    }


    private void joinWifi() {
        WLogger.debug(tag, "wifi connect begin.");
        reportEvent(WConnEvent.ConnectEvent.WIFI_CONNECT_START);
        if (WifiUtils.isConnectedTo(context, item.ssid)) {
            WLogger.debug(tag, "wifi connect already.");
            reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_OK);
            checkNet();
        } else {
            WifiUtils.connectOrAddNetwork(context, item.ssid);
            // Same code mapping as the other card connectors: 0 reports OK and runs checkNet, -2
            // reports ERROR_TIMEOUT, -4 reports ERROR_FAIL with CODE_WIFI_DISABLE, and -3 only
            // logs.
            startWaiter(connectTimeoutMs, new ResultCallback() {
                @Override
                public void onResult(int code, long timeMs) {
                    if (code == 0) {
                        WLogger.debug(tag, "wifi connect success.");
                        reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_OK);
                        checkNet();
                    } else if (code == -3) {
                        WLogger.debug(tag, "wifi connect cancel.");
                    } else if (code == -2) {
                        WLogger.debug(tag, "wifi connect timeout.");
                        reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_TIMEOUT);
                    } else if (code == -4) {
                        WLogger.debug(tag, "wifi connect disable.");
                        WConnExtra extra = new WConnExtra();
                        extra.code = WConnError.ExtraCode.CODE_WIFI_DISABLE;
                        extra.message = "wifi disable";
                        reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_FAIL, extra);
                    }
                }
            });
        }
    }


    private void checkNet() {
        if (isIdle()) {
            WLogger.debug(tag, "check net ignore.");
            return;
        }
        reportEvent(WConnEvent.ConnectEvent.CHECK_NET_START);
        NetCheck.start(context, item.ssid, 1000, 10000, new ICheckListener() {
            @Override
            public void onResult(int code) {
                WLogger.debug(tag, "check net." + CheckCode.getDescription(code));
                if (isIdle()) {
                    WLogger.debug(tag, "check net ignore.");
                    return;
                }
                // Only code 1 skips logon, reporting CONNECT_FINISH with CODE_CONNECT_NO_AUTH. Any
                // other code reports ERROR_FAIL_RESUME and LOGON_START, then hands off to
                // checkEnvironment.
                boolean capability = code == 1;
                if (capability) {
                    reportStatus(WConnEvent.ConnectEvent.CHECK_NET_FINISH, WConnError.ERROR_OK);
                } else {
                    reportStatus(WConnEvent.ConnectEvent.CHECK_NET_FINISH, WConnError.ERROR_FAIL_RESUME);
                }
                if (capability) {
                    WConnExtra extra = new WConnExtra();
                    extra.code = WConnError.ExtraCode.CODE_CONNECT_NO_AUTH;
                    extra.message = "check net success";
                    reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK, extra);
                } else {
                    reportEvent(WConnEvent.ConnectEvent.LOGON_START);
                    checkEnvironment();
                }
            }
        });
    }

    private void checkEnvironment() {
        // A synchronous call on whichever thread delivered the NetCheck result. 3 and 10000 are
        // passed through as they stand.
        int capabilityCode = ChinaMobileWifiHelper.checkEnv(3, 10000);
        WLogger.debug(tag, "check env code:" + capabilityCode);
        // Tested after checkEnv returns, because the connector can go idle while that call runs.
        if (isIdle()) {
            WLogger.debug(tag, "check env ignore.");
            return;
        }
        // The return value picks the path. 0 starts logon, whose result reaches LoginHandler. 1
        // reports LOGON_FINISH and CONNECT_FINISH as OK with CODE_CONNECT_NO_AUTH. Any other
        // value, such as 2, reports LOGON_FINISH with ERROR_CONNECTOR and uses that value as the
        // extra code.
        if (capabilityCode == 0) {
            ChinaMobileWifiHelper.logon(loginHandler, getOpenKey(), waitTimeoutMs);
        } else if (capabilityCode == 1) {
            reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_OK);
            WConnExtra extra = new WConnExtra();
            extra.code = WConnError.ExtraCode.CODE_CONNECT_NO_AUTH;
            extra.message = "check env capability";
            reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK, extra);
        } else {
            WConnExtra extra = new WConnExtra();
            extra.code = capabilityCode;
            extra.message = "check env fail";
            reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_CONNECTOR, extra);
        }
    }

    /**
     * Base for the two result handlers. Binding to the main looper makes handleMessage run on the
     * main thread. Each handler keeps only the log tag and a weak reference to the connector.
     */
    private static class WeakHandler extends Handler {
        String tag;
        WeakReference<MobileConnector> owner;

        WeakHandler(String tag, WeakReference<MobileConnector> owner) {
            super(Looper.getMainLooper());
            this.tag = tag;
            this.owner = owner;
        }
    }

    /**
     * Reads the code from what and a String message from obj. The result is dropped if the
     * connector is gone or idle. Code 0 reports LOGON_FINISH and CONNECT_FINISH as OK; any other
     * code reports only LOGON_FINISH with ERROR_CONNECTOR, carrying the code and message.
     */
    private static class LoginHandler extends WeakHandler {

        LoginHandler(String tag, WeakReference<MobileConnector> weak) {
            super(tag, weak);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int code = msg.what;
            String message = (String) msg.obj;
            WLogger.debug(tag, "login code:" + code + ", message:" + message);
            MobileConnector connector = owner.get();
            if (connector != null) {
                if (connector.isIdle()) {
                    WLogger.debug(tag, "login result ignore.");
                    return;
                }
                if (code == 0) {
                    connector.reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_OK);
                    connector.reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK);
                } else {
                    WConnExtra extra = new WConnExtra();
                    extra.code = code;
                    extra.message = message;
                    connector.reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_CONNECTOR, extra);
                }
            }
        }
    }

    /**
     * Unlike LoginHandler it does not test isIdle, so the result of a logout sent from stop is
     * still reported. Code 0 reports LOGOFF_FINISH and DISCONNECT_FINISH as OK; any other code
     * reports only LOGOFF_FINISH with ERROR_CONNECTOR.
     */
    private static class LogoutHandler extends WeakHandler {

        LogoutHandler(String tag, WeakReference<MobileConnector> weak) {
            super(tag, weak);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int code = msg.what;
            String message = (String) msg.obj;
            WLogger.debug(tag, "logout code:" + code + ", message:" + message);
            MobileConnector connector = owner.get();
            if (connector != null) {
                // stopTimer(10006) is called before any status is reported, whatever the code.
                connector.stopTimer(10006);
                if (code == 0) {
                    connector.reportStatus(WConnEvent.DisconnectEvent.LOGOFF_FINISH, WConnError.ERROR_OK);
                    connector.reportStatus(WConnEvent.DisconnectEvent.DISCONNECT_FINISH, WConnError.ERROR_OK);
                } else {
                    WConnExtra extra = new WConnExtra();
                    extra.code = code;
                    extra.message = message;
                    connector.reportStatus(WConnEvent.DisconnectEvent.LOGOFF_FINISH, WConnError.ERROR_CONNECTOR, extra);
                }
            }
        }
    }
}
