/*
 * Joins one WItem's Wi-Fi network directly with WifiUtils, with no card or logon stage. start
 * picks one of three paths: an open network, a saved configuration with a stored key, or the
 * password and identity held in input. waitForConnect then turns the waiter's code into statuses.
 * configSaved records that this connector added a configuration from input, so cancel, timeout and
 * disable can forget it again. A password error forgets the network whatever the flag holds. stop
 * disconnects from item.ssid.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

class LocalConnector extends AbstractWifiConn {

    /**
     * Set to true only after connectEnterprise or connectWithSecurity is called with input;
     * nothing in this class sets it back to false.
     */
    private boolean configSaved;

    LocalConnector(Context context, WItem item, WConnInput input, IConnCallback callback) {
        super(context, item, input, callback);
        tag = "LocalConnector";
    }

    @Override
    protected int getType() {
        return WConnType.Local;
    }

    @Override
    public void start(int connectTimeoutMs) {
        super.start(connectTimeoutMs);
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
        WifiUtils.disconnectFromSsid(context, item.ssid);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    private void connectWifi() {
        WLogger.debug(tag, "wifi connect begin.");
        boolean result = WifiUtils.isConnectedTo(context, item.ssid);
        if (result) {
            WLogger.debug(tag, "wifi connect already.");
            // When the device is already connected, only CONNECT_FINISH is reported, with no
            // WIFI_CONNECT_START or WIFI_CONNECT_FINISH.
            reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK);
        } else {
            // security 0: open network
            if (item.security == WItem.SECURITY_NONE) {
                reportEvent(WConnEvent.ConnectEvent.WIFI_CONNECT_START);
                WifiUtils.connectOrAddNetwork(context, item.ssid);
                waitForConnect();
            } else {
                WifiConfiguration config = WifiUtils.findConfiguration(context, item.ssid);
                // The saved configuration is used only when all three conditions hold: it exists,
                // its networkId is not -1, and its preSharedKey is non-null. Otherwise the
                // password from input is used.
                boolean useConfig = config != null && config.networkId != -1 && config.preSharedKey != null;
                if (useConfig) {
                    WLogger.debug(tag, "wifi connect use config password.");
                    reportEvent(WConnEvent.ConnectEvent.WIFI_CONNECT_START);
                    WifiUtils.enableNetwork(context, config.networkId);
                    waitForConnect();
                } else {
                    WLogger.debug(tag, "wifi connect use input password.");
                    // EAP networks take both the password and the identity from input, while other
                    // secured types pass item.security with the password. With null input, either
                    // branch fails at once with CODE_WIFI_INPUT_ERROR and never starts the waiter.
                    if (item.security == WItem.SECURITY_EAP) {
                        if (input != null) {
                            reportEvent(WConnEvent.ConnectEvent.WIFI_CONNECT_START);
                            WifiUtils.connectEnterprise(context, item.ssid, input.password, input.identity);
                            configSaved = true;
                            waitForConnect();
                        } else {
                            WLogger.debug(tag, "wifi connect use input fail.");
                            WConnExtra extra = new WConnExtra();
                            extra.code = WConnError.ExtraCode.CODE_WIFI_INPUT_ERROR;
                            extra.message = "wifi input error";
                            reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_FAIL, extra);
                        }
                    } else {
                        if (input != null) {
                            reportEvent(WConnEvent.ConnectEvent.WIFI_CONNECT_START);
                            WifiUtils.connectWithSecurity(context, item.ssid, input.password, item.security);
                            configSaved = true;
                            waitForConnect();
                        } else {
                            WLogger.debug(tag, "wifi connect use input fail.");
                            WConnExtra extra = new WConnExtra();
                            extra.code = WConnError.ExtraCode.CODE_WIFI_INPUT_ERROR;
                            extra.message = "wifi input error";
                            reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_FAIL, extra);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the waiter's code to statuses. 0 reports WIFI_CONNECT_FINISH and then CONNECT_FINISH as
     * OK. -3, -2 and -4 first call removeSavedConfig; -3 then reports nothing, -2 reports
     * ERROR_TIMEOUT, and -4 reports ERROR_FAIL with CODE_WIFI_DISABLE. -5 forgets the SSID's
     * network and reports CODE_WIFI_PASSWORD_ERROR.
     */
    private void waitForConnect() {
        startWaiter(connectTimeoutMs, new ResultCallback() {
            @Override
            public void onResult(int code, long timeMs) {
                if (code == 0) {
                    WLogger.debug(tag, "wifi connect success.");
                    reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_OK);
                    reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK);
                } else if (code == -3) {
                    WLogger.debug(tag, "wifi connect cancel.");
                    removeSavedConfig();
                } else if (code == -2) {
                    WLogger.debug(tag, "wifi connect timeout.");
                    removeSavedConfig();
                    reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_TIMEOUT);
                } else if (code == -4) {
                    WLogger.debug(tag, "wifi connect disable.");
                    removeSavedConfig();
                    WConnExtra extra = new WConnExtra();
                    extra.code = WConnError.ExtraCode.CODE_WIFI_DISABLE;
                    extra.message = "wifi disable";
                    reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_FAIL, extra);
                } else if (code == -5) {
                    WLogger.debug(tag, "wifi connect password error.");
                    // Called regardless of configSaved, so on a password error a configuration
                    // taken by the useConfig path is forgotten too.
                    boolean result = WifiUtils.forgetNetwork(context, item.ssid);
                    if (result) {
                        WLogger.debug(tag, "wifi remove config success.");
                    } else {
                        WLogger.debug(tag, "wifi remove config fail.");
                    }
                    WConnExtra extra = new WConnExtra();
                    extra.code = WConnError.ExtraCode.CODE_WIFI_PASSWORD_ERROR;
                    extra.message = "wifi password error";
                    reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_FAIL, extra);

                }
            }
        });
    }

    /**
     * Forgets the network only when this connector saved it, so a configuration that existed
     * before is left alone. Any exception is logged and swallowed, so the caller still goes on to
     * report its status.
     */
    private void removeSavedConfig() {
        if (configSaved) {
            try {
                boolean result = WifiUtils.forgetNetwork(context, item.ssid);
                if (result) {
                    WLogger.debug(tag, "wifi remove config success.");
                } else {
                    WLogger.debug(tag, "wifi remove config fail.");
                }
            } catch (Exception e) {
                WLogger.warn(tag, "wifi remove config exception.", e);
            }
        }
    }
}
