/*
 * start hands off to connectWifi, which picks one of three ways to join. Each join that is
 * actually attempted ends in connectAndHandleResult. Its waiter result leads to one of three
 * things: a reported failure, a single retry with the shared password after a saved password is
 * rejected, or net verification. The usePaPassword flag records which password source is in use
 * and steers the password-error handling. Every asynchronous callback checks isIdle first, so
 * results that arrive after the connector has stopped are only logged.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.checknet.CheckCode;
import com.sysaren.linkme.lib.biswifi.module.checknet.ICheckListener;
import com.sysaren.linkme.lib.biswifi.module.checknet.NetCheck;
import com.sysaren.linkme.lib.biswifi.module.password.PasswordMgr;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

/**
 * Connects to one shared hotspot by an open join, a saved configuration or a shared password, then
 * reports status codes to the callback. Subclasses change its behaviour through shouldReportPasswordError
 * and shouldVerifyNet.
 */
class ShareConnector extends AbstractWifiConn {

    /**
     * Set to true once the item's own or server-fetched password is used instead of a saved
     * configuration. It is never reset here, so it also marks that the one retry has happened.
     */
    private boolean usePaPassword;

    public ShareConnector(Context context, WItem item, WConnInput input,
                          IConnCallback callback) {
        super(context, item, input, callback);
        this.tag = "ShareConnector";
    }

    @Override
    protected int getType() {
        return WConnType.Share;
    }

    @Override
    public void start(int timeoutMs) {
        super.start(timeoutMs);

        connectWifi();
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
        // The disconnect runs after the base stop, so stopping also drops a join that already
        // succeeded.
        WifiUtils.disconnectFromSsid(context, item.ssid);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    private void connectWifi() {
        WLogger.debug(tag, "wifi connect begin." );

        // An existing connection to this SSID skips the join and goes straight to net
        // verification.
        if (WifiUtils.isConnectedTo(context, item.ssid)) {
            WLogger.debug(tag, "wifi connect already.");

            verifyNet();
        } else {
            // Open networks join by SSID alone, and no password is looked up on this path.
            if (item.security == WItem.SECURITY_NONE) {
                reportEvent(WConnEvent.ConnectEvent.WIFI_CONNECT_START);
                WifiUtils.connectOrAddNetwork(context, item.ssid);
                connectAndHandleResult();
            } else {
                WifiConfiguration config = WifiUtils.findConfiguration(context, item.ssid);

                // A saved configuration is used only when it is registered (networkId is not -1)
                // and carries a pre-shared key; otherwise the shared password path runs.
                if (config != null && config.networkId != -1 && config.preSharedKey != null) {
                    WLogger.debug(tag, "wifi connect use config password.");

                    reportEvent(WConnEvent.ConnectEvent.WIFI_CONNECT_START);

                    WifiUtils.enableNetwork(context, config.networkId);

                    connectAndHandleResult();
                } else {
                    WLogger.debug(tag, "wifi connect use pa password.");

                    // Set before joining so that a later password error is treated as a bad shared
                    // password, not as a bad saved one.
                    usePaPassword = true;

                    connectWithPassword();
                }
            }
        }
    }

    private void connectWithPassword() {

        // The item's own encoded password is tried first. Only a null or empty decoded value
        // triggers a fetch from PasswordMgr.
        String pwd = PasswordMgr.getInstance().decodePassword(item.pwd, item.pwdEncode);
        if (pwd == null || pwd.length() <= 0) {
            reportEvent(WConnEvent.ConnectEvent.PASSWORD_START);

            enableMobileData(false);

            PasswordMgr.getInstance().getSharePassword(item, 2000,
                    new PasswordMgr.GetPwdCallback() {
                        @Override
                        public void onGetPwdFail(int code, String message) {
                            // isIdle being true means the connector has stopped, so a late answer
                            // is only logged and nothing is reported.
                            boolean isFinished = isIdle();
                            if (isFinished) {
                                WLogger.debug(tag, "get password callback ignore." );
                            } else {
                                WLogger.debug(tag, "get password fail." + code + ",msg:" + message);

                                WConnExtra result = new WConnExtra();
                                // The server's code and message are passed through unchanged as
                                // the extra, together with ERROR_SERVER.
                                result.code = code;
                                result.message = message;

                                reportStatus(WConnEvent.ConnectEvent.PASSWORD_FINISH, WConnError.ERROR_SERVER, result);
                            }
                        }

                        @Override
                        public void onGetPwdSuccess(String pwd, String pwdEncode) {
                            boolean isFinished = isIdle();
                            if ( isFinished ) {
                                WLogger.debug(tag, "get password callback ignore." );
                            } else {
                                final String sharePwd = PasswordMgr.getInstance()
                                        .decodePassword(pwd, pwdEncode);
                                if (sharePwd == null || sharePwd.length() <= 0) {
                                    WLogger.debug(tag, "get password empty." );

                                    // The error report is sent only when shouldReportPasswordError
                                    // returns true. That is every app id except TestShared here,
                                    // and never in ShopConnector.
                                    boolean report = shouldReportPasswordError();
                                    if (report) {
                                        WLogger.debug(tag, "report password error begin.");

                                        PasswordMgr.getInstance().reportSharePasswordError(item, null);
                                    }

                                    // An empty fetched password ends the attempt as a password
                                    // error with ERROR_FAIL, and no join is tried.
                                    WConnExtra result = new WConnExtra();
                                    result.code = WConnError.ExtraCode.CODE_WIFI_PASSWORD_ERROR;
                                    result.message = "wifi password empty";

                                    reportStatus(WConnEvent.ConnectEvent.PASSWORD_FINISH, WConnError.ERROR_FAIL, result);
                                } else {
                                    WLogger.debug(tag, "get password success." );

                                    // Password success is reported before the join starts, so
                                    // listeners see PASSWORD_FINISH before WIFI_CONNECT_START.
                                    reportStatus(WConnEvent.ConnectEvent.PASSWORD_FINISH, WConnError.ERROR_OK);
                                    reportEvent(WConnEvent.ConnectEvent.WIFI_CONNECT_START);

                                    WifiUtils.connectWithSecurity(context, item.ssid, sharePwd,
                                            item.security);

                                    connectAndHandleResult();
                                }
                            }
                        }
                    });
        } else {
            // A locally stored password skips the fetch and joins at once.
            reportEvent(WConnEvent.ConnectEvent.WIFI_CONNECT_START);

            WifiUtils.connectWithSecurity(context, item.ssid, pwd, item.security);

            connectAndHandleResult();
        }
    }

    /**
     * Waits up to connectTimeoutMs for the join outcome. The branches are told apart by what they
     * log: 0 is success, -3 cancel, -2 timeout, -4 wifi disabled and -5 password error. Any other
     * value reports nothing.
     */
    private void connectAndHandleResult() {
        startWaiter(connectTimeoutMs, new ResultCallback(){
            @Override
            public void onResult(int result, long consume) {
                if (result == 0) {
                    WLogger.debug(tag, "wifi connect success." );

                    reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_OK);

                    // The BSSID is reported only when a shared password was used, and reportBssid
                    // narrows this further to secured TestShared items.
                    if (usePaPassword) {
                        reportBssid();
                    }

                    // On success, verifyNet decides when CONNECT_FINISH is sent.
                    verifyNet();
                } else if (result == -3) {
                    // A cancel is only logged and no status is sent, so the callback hears nothing
                    // more about this attempt.
                    WLogger.debug(tag,"wifi connect cancel." );

                } else if (result == -2) {
                    WLogger.debug(tag, "wifi connect timeout." );

                    reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_TIMEOUT);

                } else if (result == -4) {
                    WLogger.debug(tag, "wifi connect disable." );

                    WConnExtra extra = new WConnExtra();
                    extra.code = WConnError.ExtraCode.CODE_WIFI_DISABLE;
                    extra.message = "wifi disable";

                    reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_FAIL, extra);

                } else if (result == -5) {

                    WLogger.debug(tag, "wifi connect password error." );

                    // A rejected shared password ends the attempt, while a rejected saved password
                    // gets one retry with the shared password.
                    if (usePaPassword) {

                        // On this branch the saved network is forgotten whatever happens, the
                        // result is only logged, and failure is reported either way.
                        boolean removeSuccess = WifiUtils.forgetNetwork(context, item.ssid);

                        if (removeSuccess) {
                            WLogger.debug(tag, "wifi remove config success.");
                        } else {
                            WLogger.debug(tag, "wifi remove config fail.");
                        }

                        boolean report = shouldReportPasswordError();
                        if (report) {

                            enableMobileData(false);

                            WLogger.debug(tag, "report password error begin.");

                            PasswordMgr.getInstance().reportSharePasswordError(item, 2000, null);
                        }

                        WConnExtra extra = new WConnExtra();
                        extra.code = WConnError.ExtraCode.CODE_WIFI_PASSWORD_ERROR;
                        extra.message = "wifi password error";

                        reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_FAIL, extra);
                    } else {

                        // The retry happens only if the saved configuration was removed; otherwise
                        // the attempt ends with CODE_WIFI_REMOVE_CONFIG_FAIL.
                        boolean removeSuccess = WifiUtils.forgetNetwork(context, item.ssid);

                        if (removeSuccess) {
                            WLogger.debug(tag, "wifi remove config success.");

                            WLogger.debug(tag, "try pa password after config password error." );

                            // The flag is set before the retry, so a second -5 takes the
                            // shared-password branch above and ends the attempt. This limits the
                            // retry to one.
                            usePaPassword = true;
                            retryWithPaPassword();

                        } else {
                            WLogger.debug(tag, "wifi remove config fail.");

                            WConnExtra extra = new WConnExtra();
                            extra.code = WConnError.ExtraCode.CODE_WIFI_REMOVE_CONFIG_FAIL;
                            extra.message = "wifi remove config fail";

                            reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_FAIL, extra);
                        }
                    }
                }
            }
        });
    }

    /**
     * Second attempt after a saved password was rejected. It uses the same password sources as
     * connectWithPassword, and a new waiter from connectAndHandleResult handles its outcome.
     */
    private void retryWithPaPassword() {

        final String pwd = PasswordMgr.getInstance().decodePassword(item.pwd, item.pwdEncode);

        if (pwd == null || pwd.length() <= 0) {

            reportEvent(WConnEvent.ConnectEvent.PASSWORD_START);

            enableMobileData(false);

            PasswordMgr.getInstance().getSharePassword(item, 2000, new PasswordMgr.GetPwdCallback() {
                @Override
                public void onGetPwdFail(int code, String message) {

                    // The fetch can finish after the connector stops, so a stopped connector only
                    // logs the result.
                    boolean isFinished = isIdle();
                    if (isFinished) {
                        WLogger.debug(tag, "get password callback ignore." );
                    } else {
                        WLogger.debug(tag, "get password fail." + code + ",msg:" + message);

                        WConnExtra result = new WConnExtra();
                        result.code = code;
                        result.message = message;

                        reportStatus(WConnEvent.ConnectEvent.PASSWORD_FINISH, WConnError.ERROR_SERVER, result);
                    }
                }

                @Override
                public void onGetPwdSuccess(String pwd, String pwdEncode) {
                    boolean isFinished = isIdle();
                    if ( isFinished ) {
                        WLogger.debug(tag, "get password callback ignore." );
                    } else {
                        final String sharePwd = PasswordMgr.getInstance().decodePassword(pwd, pwdEncode);
                        // An empty fetched password is reported as a password error and no join is
                        // attempted.
                        if (sharePwd == null || sharePwd.length() <= 0) {
                            WLogger.debug(tag, "get password empty." );

                            boolean report = shouldReportPasswordError();
                            if (report) {
                                WLogger.debug(tag, "report password error begin.");

                                PasswordMgr.getInstance().reportSharePasswordError(item, null);
                            }

                            WConnExtra result = new WConnExtra();
                            result.code = WConnError.ExtraCode.CODE_WIFI_PASSWORD_ERROR;
                            result.message = "wifi password empty";

                            reportStatus(WConnEvent.ConnectEvent.PASSWORD_FINISH, WConnError.ERROR_FAIL, result);
                        } else {
                            WLogger.debug(tag, "get password success." );

                            reportStatus(WConnEvent.ConnectEvent.PASSWORD_FINISH, WConnError.ERROR_OK);

                            connectAndHandleResult();

                            WifiUtils.connectWithSecurity(context, item.ssid, sharePwd,
                                    item.security);
                        }
                    }
                }
            });
        } else {
            // A locally stored password joins directly, with no fetch.
            WifiUtils.connectWithSecurity(context, item.ssid, pwd, item.security);

            connectAndHandleResult();
        }
    }

    /**
     * shouldVerifyNet returns false in this class and in ShopConnector, so for them verification is
     * skipped and 1011 success is reported at once. NetCheck runs only when an override returns
     * true.
     */
    private void verifyNet() {

        boolean verify = shouldVerifyNet();

        if (verify) {
            WLogger.debug(tag, "verity net begin.");

            reportEvent(WConnEvent.ConnectEvent.VERITY_NET_START);

            NetCheck.start(context, item.ssid, 2000,
                    10000,
                    new ICheckListener() {
                        @Override
                        public void onResult(int code) {
                            WLogger.debug(tag, "verity net." + CheckCode.getDescription(code));

                            // The idle check comes after the log line, so even an ignored result
                            // is logged with its description.
                            boolean isFinished = isIdle();
                            if ( isFinished ) {
                                WLogger.debug(tag, "verity net result ignore." );
                            } else {
                                // Code 1 reports both VERITY_NET_FINISH and CONNECT_FINISH as OK.
                                // Code 0 gets one more check, and any other code fails
                                // verification without a retry.
                                if (code == 1) {

                                    reportStatus(WConnEvent.ConnectEvent.VERITY_NET_FINISH, WConnError.ERROR_OK);
                                    reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK);

                                } else if (code == 0 ) {

                                    WLogger.debug(tag, "verity net retry." );

                                    // The retry's result is final: any code other than 1 reports
                                    // VERITY_NET_FINISH as ERROR_FAIL, and CONNECT_FINISH is not
                                    // sent.
                                    NetCheck.start(context, item.ssid, 0,
                                            10000,
                                            new ICheckListener() {
                                                @Override
                                                public void onResult(int code) {
                                                    WLogger.debug(tag, "verity net." + CheckCode.getDescription(code));

                                                    boolean isFinished = isIdle();
                                                    if ( isFinished ) {
                                                        WLogger.debug(tag, "verity net result ignore." );
                                                    } else {
                                                        boolean success = code == 1;
                                                        if (success) {

                                                            reportStatus(WConnEvent.ConnectEvent.VERITY_NET_FINISH, WConnError.ERROR_OK);
                                                            reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK);
                                                        } else {

                                                            reportStatus(WConnEvent.ConnectEvent.VERITY_NET_FINISH, WConnError.ERROR_FAIL);
                                                        }
                                                    }
                                                }
                                            });
                                } else {

                                    reportStatus(WConnEvent.ConnectEvent.VERITY_NET_FINISH, WConnError.ERROR_FAIL);
                                }
                            }
                        }
                    });
        } else {
            WLogger.debug(tag, "verity net ignore." );

            reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK);
        }
    }

    private void reportBssid() {

        // PasswordMgr gets a null callback, so the outcome of the BSSID report is not followed
        // here.
        boolean test = isTestSharedSecured();

        if (test) {
            WLogger.debug(tag, "report bssid begin." );

            PasswordMgr.getInstance().reportShareBssid(item, 2000, null);
        } else {
            WLogger.debug(tag, "report bssid ignore." );
        }
    }

    /**
     * Hook read on each password failure, and the base answer depends only on item.appId.
     */
    protected boolean shouldReportPasswordError() {

        return !(WifiType.TestShared.getId().equals(item.appId));
    }

    protected boolean shouldVerifyNet() {
        return false;
    }

    /**
     * True only when both hold: security is WEP or PSK, and appId equals the TestShared id. Open
     * networks and other security types give false.
     */
    protected boolean isTestSharedSecured() {

        return (item.security == WItem.SECURITY_WEP || item.security == WItem.SECURITY_PSK)
                && WifiType.TestShared.getId().equals(item.appId);
    }
}
