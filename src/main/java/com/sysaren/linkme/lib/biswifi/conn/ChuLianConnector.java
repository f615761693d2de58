/*
 * Drives one connection attempt through the SDK helper as a chain of steps. start clears the
 * net-check flag and fetches a card, and a CARD_FINISH message with code 200 leads to
 * bindAndConnect, which binds the member if needed and then calls connectSdk. SDK progress and
 * results arrive on ConnectCallback, which reports each stage (Wi-Fi connect, logon, overall
 * connect) through the base class's reportEvent and reportStatus. Timer 10005 bounds the logon
 * stage and timer 10006 bounds log-off, and the callbacks that end those stages stop them. Every
 * callback that continues the connect flow first checks isIdle() and drops its result once the
 * connector has gone idle.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import android.content.Context;
import android.os.Message;

import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.third.wifiin.MemberBindCallbackAdapter;
import com.sysaren.linkme.lib.biswifi.third.wifiin.WifiCallbackAdapter;
import com.sysaren.linkme.lib.biswifi.third.wifiin.WifiinSdkHelper;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.tool.map.MapManager;
import com.sysaren.linkme.lib.biswifi.tool.map.WLocation;

class ChuLianConnector extends AbstractWifiConn {
    /**
     * Set when the SDK reports progress 1010, and read by onConnectSuccess to attach
     * CODE_CONNECT_NO_AUTH to CONNECT_FINISH. start resets it so a connector that is started again
     * does not carry it over.
     */
    private boolean netChecked;

    public ChuLianConnector(Context context, WItem item, WConnInput input, IConnCallback connectCallback) {
        super(context, item, input, connectCallback);

        // Used as the tag for every log line of this connector and its callbacks.
        tag = "ChuLianConnector";
    }

    @Override
    protected int getType() {
        return WConnType.ChuLian;
    }

    @Override
    public void start(int connectTimeoutMs) {
        super.start(connectTimeoutMs);

        netChecked = false;

        // The flow goes on only when onMessage later sees CARD_FINISH with code 200. Any other
        // code ends the attempt there.
        fetchCardWithCache();
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);

        switch (msg.what) {
        case WConnEvent.ConnectEvent.CARD_START:
            reportEvent(WConnEvent.ConnectEvent.CARD_START);

            break;

        case WConnEvent.ConnectEvent.CARD_FINISH:
            // arg1 holds the server code and obj the message text. A non-200 result is reported as
            // ERROR_SERVER with both values in the extra, and no bind or connect follows.
            int code = msg.arg1;
            String message = (String) msg.obj;

            if (code == 200) {
                reportStatus(WConnEvent.ConnectEvent.CARD_FINISH, WConnError.ERROR_OK);

                bindAndConnect();
            } else {
                WConnExtra extra = new WConnExtra();
                extra.code = code;
                extra.message = message;

                reportStatus(WConnEvent.ConnectEvent.CARD_FINISH, WConnError.ERROR_SERVER, extra);
            }

            break;
        }
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    protected void handleTimer(int timer) {
        super.handleTimer(timer);

        switch (timer) {
        // This is the logon timer, armed when progress 1003 closes the Wi-Fi connect stage.
        // Reaching it means neither onConnectSuccess nor onConnectError stopped it within
        // waitTimeoutMs.
        case 10005:
            WLogger.debug(tag, "logon timeout.");

            reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_TIMEOUT);

            break;

        case 10006:
            WLogger.debug(tag, "logoff timeout.");

            reportStatus(WConnEvent.DisconnectEvent.LOGOFF_FINISH, WConnError.ERROR_TIMEOUT);

            break;
        }
    }

    @Override
    public void pause() {
        super.pause();

        // Stopping the logon timer first keeps a cancelled attempt from later reporting a logon
        // timeout. The SDK is asked to cancel afterwards.
        stopTimer(10005);

        WifiinSdkHelper.cancelConnect(context);
    }

    @Override
    public void stop() {
        super.stop();

        // Clears any logon timer still pending, so a stopped connector reports only log-off
        // results.
        stopTimer(10005);

        // Armed before disconnecting. If neither disconnect callback arrives in time, the timer
        // reports 2021 (log-off finished) with status 3. Both callbacks stop it.
        restartTimer(10006, logoffTimeoutMs);

        WifiinSdkHelper.disConnect(context);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Binds the member for getOpenId() and only then connects. An exception thrown by connectSdk
     * is logged and reported as status 1071 with 302.
     */
    private void bindAndConnect() {
        // A card result that arrives after the connector went idle starts nothing.
        if (isIdle()) {
            WLogger.debug(tag, "bind ignore.");

            return;
        }
        // An already-bound member skips the BIND_START and BIND_FINISH events and connects
        // straight away, with the same exception handling as the bind-success path.
        if (WifiinSdkHelper.isBind(context, getOpenId())) {
            WLogger.debug(tag, "already bind.");

            try {
                connectSdk();
            } catch (Exception e) {
                WLogger.warn(tag, "connect exception.", e);

                reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_CONNECTOR);
            }

            return;
        }

        WLogger.debug(tag, "bind begin.");

        reportEvent(WConnEvent.ConnectEvent.BIND_START);

        // The account key depends only on WEnv.isStg().
        String accountKey = null;
        if (WEnv.isStg()) {
            accountKey = "YOUR_ACCOUNT_KEY_STG";
        } else {
            accountKey = "YOUR_ACCOUNT_KEY";
        }
        WifiinSdkHelper.bindMember(context, accountKey, getOpenId(), new MemberBindCallbackAdapter() {
            @Override
            public void onFail(int error, String message) {
                super.onFail(error, message);

                WLogger.debug(tag, "bind fail.");

                // Bind results can arrive after the connector went idle, so both outcomes check
                // again before reporting.
                if (isIdle()) {
                    WLogger.debug(tag, "bind fail ignore.");

                    return;
                }

                WConnExtra extra = new WConnExtra();
                extra.code = error;
                extra.message = message;

                // A failed bind ends the flow, with the SDK's error and message carried in the
                // extra.
                reportStatus(WConnEvent.ConnectEvent.BIND_FINISH, WConnError.ERROR_CONNECTOR, extra);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                WLogger.debug(tag, "bind success.");

                if (isIdle()) {
                    WLogger.debug(tag, "bind success ignore.");

                    return;
                }

                reportStatus(WConnEvent.ConnectEvent.BIND_FINISH, WConnError.ERROR_OK);

                try {
                    connectSdk();
                } catch (Exception e) {
                    WLogger.warn(tag, "connect exception.", e);

                    reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_CONNECTOR);
                }
            }
        });
    }

    /**
     * Reads the current location, fills in a default country and turns the location type into pt.
     * It then picks connect or connectBusinessWifi by SSID, and results arrive on a new
     * ConnectCallback.
     */
    private void connectSdk() {
        if (isIdle()) {
            WLogger.debug(tag, "connect ignore.");

            return;
        }

        WLogger.debug(tag, "connect begin.");

        String ssid = item.ssid;

        final WLocation loc = MapManager.getCurrentLocation();
        String country = loc.getCountry();
        String province = loc.getProvince();
        String city = loc.getCity();
        double lat = loc.getLatitude();
        double lng = loc.getLongitude();
        int locType = loc.getType();
        // Location type 0 is passed on as 0, every other type as 1.
        int pt = 1;
        if (locType == 0) {
            pt = 0;
        } else if (locType == 1) {
            pt = 1;
        } else {
            pt = 1;
        }
        // Both a null and an empty country are replaced by the fixed default country.
        if ((country == null) || (country.length() == 0)) {
            country = "中国";
        }

        // appId stays 0 when item.appId does not parse. For example "abc" only logs a warning and
        // 0 goes to connectBusinessWifi.
        int appId = 0;
        try {
            appId = Integer.parseInt(item.appId);
        } catch (Exception e) {
            WLogger.warn(tag, "appId fail", e);
        }
        ConnectCallback callback = new ConnectCallback();

        // Some operator SSIDs are connected with a fixed region instead of the current one.
        if (WItem.equalsSSID(ssid, "CSL")) {
            // The SSID groups are tested in order, so the first matching group decides. This group
            // fixes all three region fields and ignores the current province and city.
            WifiinSdkHelper.connect(context, getOpenKey(), ssid, "中国", "香港", "香港", lat, lng,
                pt, callback);
        } else if ((WItem.equalsSSID(ssid, "0000docomo")) || (WItem.equalsSSID(ssid, "mobilepoint"))) {
            // These SSIDs keep the current province and city but fix the country.
            WifiinSdkHelper.connect(context, getOpenKey(), ssid, "日本", province, city, lat, lng, pt,
                callback);
        } else if ((WItem.equalsSSID(ssid, "wifi_square")) || (WItem.equalsSSID(ssid, "Wi2premium"))
            || (WItem.equalsSSID(ssid, "Wi2")) || (WItem.equalsSSID(ssid, "Wi2_free"))) {
            // This group goes through the business route with the parsed appId, also with a fixed
            // country.
            WifiinSdkHelper.connectBusinessWifi(context, getOpenKey(), appId, ssid, "日本", province, city, lat, lng,
                pt, callback);
        } else if ((WItem.equalsSSID(ssid, "CMCC")) || (WItem.equalsSSID(ssid, "CMCC-WEB"))
            || (WItem.equalsSSID(ssid, "CMCC-Edu")) || (WItem.equalsSSID(ssid, "ChinaUnicom"))
            || (WItem.equalsSSID(ssid, "ChinaNet")) || (WItem.equalsSSID(ssid, "ChinaNet-edu"))) {
            // This group uses the current location unchanged.
            WifiinSdkHelper.connect(context, getOpenKey(), ssid, country, province, city, lat, lng, pt,
                callback);
        } else if (item.appId.equals(WifiType.ChuLian.getId())) {
            WifiinSdkHelper.connect(context, getOpenKey(), ssid, country, province, city, lat, lng, pt,
                callback);
        } else {
            WifiinSdkHelper.connectBusinessWifi(context, getOpenKey(), appId, ssid, country, province,
                city, lat, lng, pt, callback);
        }
    }

    /**
     * Maps an SDK connect error to the stage it fails. 2002, 2010, 2014 and 2016 close the Wi-Fi
     * connect stage, and every other value closes logon. For example, error 2010 with code "E1"
     * and message "busy" reports WIFI_CONNECT_FINISH with extra.code 2010 and extra.message
     * "E1,busy".
     */
    private void reportError(int error, String code, String message) {
        WConnExtra extra = new WConnExtra();
        extra.code = error;
        extra.message = (code + "," + message);

        int status;
        switch (error) {
        case 2002:
        case 2010:
        case 2014:
        case 2016:
            status = WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH;
            break;
        default:
            status = WConnEvent.ConnectEvent.LOGON_FINISH;
        }
        reportStatus(status, WConnError.ERROR_CONNECTOR, extra);
    }

    /**
     * One instance is created per connectSdk call and receives both connect and disconnect results
     * from the SDK.
     */
    private class ConnectCallback extends WifiCallbackAdapter {
        private ConnectCallback() {
        }

        @Override
        public void onConnectProgress(int progress, String status) {
            super.onConnectProgress(progress, status);

            if (isIdle()) {
                WLogger.debug(tag, "connect progress ignore.");

                return;
            }

            // 1002 opens the Wi-Fi connect stage. 1003 closes it with ERROR_OK, arms the logon
            // timer for waitTimeoutMs and opens logon. 1010 only records the net check, and other
            // values are ignored here.
            if (progress == 1002) {
                reportEvent(WConnEvent.ConnectEvent.WIFI_CONNECT_START);
            } else if (progress == 1003) {
                reportStatus(WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH, WConnError.ERROR_OK);

                restartTimer(10005, waitTimeoutMs);

                reportEvent(WConnEvent.ConnectEvent.LOGON_START);
            } else if (progress == 1010) {
                WLogger.debug(tag, "connect progress check net success.");

                netChecked = true;
            }
        }

        @Override
        public void onConnectSuccess(String message) {
            super.onConnectSuccess(message);

            WLogger.debug(tag, "connect success.");

            if (isIdle()) {
                WLogger.debug(tag, "connect success ignore.");

                return;
            }

            // The logon timer is stopped before anything is reported, so a timeout cannot follow a
            // success.
            stopTimer(10005);

            reportStatus(WConnEvent.ConnectEvent.LOGON_FINISH, WConnError.ERROR_OK);

            // Both branches report CONNECT_FINISH as ERROR_OK, and only a prior 1010 progress adds
            // the no-auth extra.
            if (netChecked) {
                WConnExtra extra = new WConnExtra();
                extra.code = WConnError.ExtraCode.CODE_CONNECT_NO_AUTH;
                extra.message = "check net success";
                reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK, extra);
            } else {
                reportStatus(WConnEvent.ConnectEvent.CONNECT_FINISH, WConnError.ERROR_OK);
            }
        }

        @Override
        public void onConnectError(int error, String code, String message) {
            super.onConnectError(error, code, message);

            WLogger.debug(tag, "connect fail.");

            if (isIdle()) {
                WLogger.debug(tag, "connect error ignore.");

                return;
            }

            // The error reaches reportError only after the logon timer is stopped, so one failure
            // is never reported twice.
            stopTimer(10005);

            reportError(error, code, message);
        }

        @Override
        public void onDisconnectSuccess() {
            super.onDisconnectSuccess();

            WLogger.debug(tag, "disconnect success.");

            // The disconnect results have no isIdle check. Success reports both LOGOFF_FINISH and
            // DISCONNECT_FINISH, while failure reports only LOGOFF_FINISH with ERROR_CONNECTOR.
            stopTimer(10006);

            reportStatus(WConnEvent.DisconnectEvent.LOGOFF_FINISH, WConnError.ERROR_OK);

            reportStatus(WConnEvent.DisconnectEvent.DISCONNECT_FINISH, WConnError.ERROR_OK);
        }

        @Override
        public void onDisconnectError(String message) {
            super.onDisconnectError(message);

            WLogger.debug(tag, "disconnect fail.");

            stopTimer(10006);

            WConnExtra extra = new WConnExtra();
            extra.message = message;
            reportStatus(WConnEvent.DisconnectEvent.LOGOFF_FINISH, WConnError.ERROR_CONNECTOR, extra);
        }

        @Override
        public void wifiLose() {
            super.wifiLose();

            WLogger.debug(tag, "wifi close.");
        }
    }
}
