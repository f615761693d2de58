/*
 * Connects to one WItem hotspot in stages. start fetches a card, and a card result of code 200
 * joins the Wi-Fi network, followed by a reachability check; only when that check fails does it
 * log on through the QuickAuthWifiAp client, using the open id and key as credentials. Each stage
 * reports a start event and a finish status to the callback, and a failing stage ends the chain
 * before the next one begins. Login and logout run on TaskExecutor, and their results reach this
 * class only through the listener that init installs. stop also sends a logout.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import android.content.Context;
import android.os.Message;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.checknet.CheckCode;
import com.sysaren.linkme.lib.biswifi.module.checknet.ICheckListener;
import com.sysaren.linkme.lib.biswifi.module.checknet.NetCheck;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.third.fengchuan.AuthCredentials;
import com.sysaren.linkme.lib.biswifi.third.fengchuan.ErrorCodeException;
import com.sysaren.linkme.lib.biswifi.third.fengchuan.LogoutRequest;
import com.sysaren.linkme.lib.biswifi.third.fengchuan.QuickAuthWifiAp;
import com.sysaren.linkme.lib.biswifi.third.fengchuan.WifiApEvents;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.TaskExecutor;

class FengChuanConnector extends AbstractWifiConn {

    /**
     * Created once in the constructor. Its listener is set in init, and login and logout are
     * called on it from TaskExecutor tasks.
     */
    private QuickAuthWifiAp fengChuanClient;

    FengChuanConnector(Context context, WItem item, WConnInput input, IConnCallback callback) {
        super(context, item, input, callback);
        tag = "FengChuanConnector";
        fengChuanClient = new QuickAuthWifiAp(context);
    }

    @Override
    protected int getType() {
        return WConnType.FengChuan;
    }

    @Override
    public void start(int connectTimeoutMs) {
        super.start(connectTimeoutMs);
        fetchCardWithCache();
    }

    /**
     * Handles the card stage after the superclass handler runs. arg1 carries the result code and
     * obj a String message. Only code 200 reports CARD_FINISH as OK and moves on to joinWifi. Any
     * other code, such as 404, ends the chain with ERROR_SERVER and passes the code and message in
     * the extra.
     */
    @Override
    protected void onMessage(Message message) {
        super.onMessage(message);
        int what = message.what;
        if (what == WConnEvent.ConnectEvent.CARD_START) {
            reportEvent(WConnEvent.ConnectEvent.CARD_START);

        } else if (what == WConnEvent.ConnectEvent.CARD_FINISH) {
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
        // Maps client results to statuses. A null error means success: for login that reports
        // LOGON_FINISH and then CONNECT_FINISH as OK, and for logout LOGOFF_FINISH and then
        // DISCONNECT_FINISH. A non-null error reports only the first status of the pair, with
        // ERROR_CONNECTOR and the error's code and message in the extra.
        fengChuanClient.setListener(new WifiApEvents.Listener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoginResult(ErrorCodeException error) {
                if (error == null) {
                    reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_OK);
                    reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK);
                } else {
                    WConnExtra extra = new WConnExtra();
                    extra.code = error.getCode();
                    extra.message = error.getErrorMessage();
                    reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_CONNECTOR, extra);
                }
            }

            @Override
            public void onLogoutResult(ErrorCodeException error) {
                if (error == null) {
                    reportStatus(WConnEvent.DisconnectEvent.LOGOFF_FINISH, WConnError.ERROR_OK);
                    reportStatus(WConnEvent.DisconnectEvent.DISCONNECT_FINISH, WConnError.ERROR_OK);
                } else {
                    WConnExtra extra = new WConnExtra();
                    extra.code = error.getCode();
                    extra.message = error.getErrorMessage();
                    reportStatus(WConnEvent.DisconnectEvent.LOGOFF_FINISH, WConnError.ERROR_CONNECTOR, extra);
                }
            }
        });
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void stop() {
        super.stop();
        // The logout is queued after the superclass stop, so its outcome arrives later through
        // onLogoutResult rather than here.
        logout();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Reports WIFI_CONNECT_START, then either goes straight to checkNet when the device is already
     * on item.ssid, or asks WifiUtils to connect and waits up to connectTimeoutMs.
     */
    private void joinWifi() {
        WLogger.debug(tag, "wifi connect begin.");
        reportEvent(WConnEvent.ConnectEvent.WIFI_CONNECT_START);
        if (WifiUtils.isConnectedTo(context, item.ssid)) {
            WLogger.debug(tag, "wifi connect already.");
            reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_OK);
            checkNet();
        } else {
            WifiUtils.connectOrAddNetwork(context, item.ssid);
            // The waiter's code picks the branch. 0 reports WIFI_CONNECT_FINISH as OK and runs
            // checkNet. -2 reports ERROR_TIMEOUT. -4 reports ERROR_FAIL with CODE_WIFI_DISABLE. -3
            // only logs and reports no status.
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


    /**
     * Tested here and again in the listener, because the check result arrives later and the
     * connector may have gone idle in between; in either case nothing is reported.
     */
    private void checkNet() {
        if (isIdle()) {
            WLogger.debug(tag, "check net ignore.");
            return;
        }
        reportEvent(WConnEvent.ConnectEvent.CHECK_NET_START);
        // NetCheck receives the SSID and the two timing values 1000 and 10000. The listener counts
        // only code 1 as capability.
        NetCheck.start(context, item.ssid, 1000, 10000, new ICheckListener() {
            @Override
            public void onResult(int code) {
                WLogger.debug(tag, "check net." + CheckCode.getDescription(code));
                if (isIdle()) {
                    WLogger.debug(tag, "check net ignore.");
                    return;
                }
                // With code 1, CHECK_NET_FINISH is OK and CONNECT_FINISH is reported with
                // CODE_CONNECT_NO_AUTH, so login is skipped. Any other code, for example 0,
                // reports ERROR_FAIL_RESUME, then LOGON_START, and then calls login.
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
                    login();
                }
            }
        });
    }

    private void login() {
        // Runs the blocking part off the calling thread. The outcome is delivered to
        // onLoginResult, not returned here.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AuthCredentials request = new AuthCredentials();
                request.username = getOpenId();
                request.password = getOpenKey();
                fengChuanClient.login(request);
            }
        });
    }

    private void logout() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The null request is cast so the call resolves to the LogoutRequest overload.
                fengChuanClient.logout((LogoutRequest) null);
            }
        });
    }
}
