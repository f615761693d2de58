package com.evtatix.wifisdk.connect;

import android.content.Context;
import android.net.Network;

import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.connect.amwifigo.WifiGoAuthenticator;
import com.evtatix.wifisdk.connect.baimi.BaimiAuthenticator;
import com.evtatix.wifisdk.connect.hkyouyicheng.FestivalWalkPortal;
import com.evtatix.wifisdk.connect.hongkong.HongKongAirportPortal;
import com.evtatix.wifisdk.connect.hongkong.MtrPortal;
import com.evtatix.wifisdk.connect.jinanlu.JinanluAuthenticator;
import com.evtatix.wifisdk.connect.jp.Wi2Authenticator;
import com.evtatix.wifisdk.connect.smscodeauth.CapitalAirportSmsAuth;
import com.evtatix.wifisdk.connect.smscodeauth.CmccFreeSmsAuth;
import com.evtatix.wifisdk.connect.smscodeauth.GuangdaBankAuth;
import com.evtatix.wifisdk.connect.smscodeauth.HaidianWirelessAuth;
import com.evtatix.wifisdk.connect.smscodeauth.IcbcAuth;
import com.evtatix.wifisdk.connect.smscodeauth.McdSmsAuth;
import com.evtatix.wifisdk.connect.smscodeauth.PingChecker;
import com.evtatix.wifisdk.connect.smscodeauth.SubwaySmsCodeAuth;
import com.evtatix.wifisdk.connect.smscodeauth.UniqloSmsCodeAuth;
import com.evtatix.wifisdk.connect.smscodeauth.WitownPortalAuth;
import com.evtatix.wifisdk.connect.smscodeauth.WiwideSmsAuth;
import com.evtatix.wifisdk.connect.smscodeauth.YoshinoyaSmsAuth;
import com.evtatix.wifisdk.connect.soso.SoSoAuth;
import com.evtatix.wifisdk.connect.weimeng.WeimengAuthentication;
import com.evtatix.wifisdk.connect.woyun.WoYunAuthentication;
import com.evtatix.wifisdk.connect.wutong.WutongConnection;
import com.evtatix.wifisdk.connect.xunshang.XunshangConnection;
import com.evtatix.wifisdk.connect.zhongchuanglian.ZhongChuangLianAuth;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdk.IWifiinWifiCallback;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Business Wi-Fi log-on (apType 2): ConnectTask fetches the accounts and joins the hotspot, then
 * connectByApId hands the apId to its login: an account-based WifiConnectService, or an SMS login
 * (by the apId it marks), which after PingChecker's probe asks for a code (1009) that smsCodeAuth
 * later submits. Results and log-offs go back through SDK.
 */
public class BusinessWifiController extends ConnectCallback {

    public static String TAG = "BusinessWifiController";

    /** The local account log-on's steps, for the report. */
    public Map<String, Object> localState = new HashMap<String, Object>();

    private ConnectTask task = null;
    private int apId = 0;

    /**
     * The account-based login of apId, or null. Their apIds are not in the tree; they are numbered
     * from 30001 here in the order of their packages.
     */
    static WifiConnectService serviceFor(Context context, int apId, Network network) {
        switch (apId) {
            case 30001: return new WifiGoAuthenticator(context, network);
            case 30002: return new BaimiAuthenticator(network);
            case 30003: return new FestivalWalkPortal(context, network);
            case 30004: return new HongKongAirportPortal(context, network);
            case 30005: return new MtrPortal(network);
            case 30006: return new JinanluAuthenticator(context, network);
            case 30007: return new Wi2Authenticator(network);
            case 30008: return new SoSoAuth(context, network);
            case 30009: return new WeimengAuthentication(context, network);
            case 30010: return new WoYunAuthentication(context, network);
            case 30011: return new WutongConnection(context, network);
            case 30012: return new XunshangConnection(context, network);
            case 30013: return new ZhongChuangLianAuth(context, network);
            default: return null;
        }
    }

    /** The SMS login that marks apId (SMSAUTH_NEXTSTEP_APID), or null. */
    static WifiConnectClient smsLoginFor(Context context, int apId, Network network) {
        switch (apId) {
            case 40001: return new YoshinoyaSmsAuth(context, network);
            case 40002: return new WiwideSmsAuth(context, network);
            case 40003: return new CapitalAirportSmsAuth(context, network);
            case 40004: return new McdSmsAuth(context, network);
            case 40005: return new UniqloSmsCodeAuth(context, network);
            case 40007: return new HaidianWirelessAuth(context, network);
            case 40008: return new SubwaySmsCodeAuth(context, network);
            case 40009: return new WitownPortalAuth(context, network);
            case 40012: return new GuangdaBankAuth(network);
            case 40013: return new IcbcAuth(context, network);
            case 40014: return new CmccFreeSmsAuth(network);
            default: return null;
        }
    }

    /**
     * Asynchronous log-on of ssid (apId); extra is the user's phone for an SMS login.
     */
    public void connectBusinessWiFi(String partnerKey, SDK sdk, Context context, String ssid, int apId,
            String extra, String smsCode, String token, IWifiinWifiCallback callback) {
        this.apId = apId;
        task = new ConnectTask(this, context, ssid, apId, smsCode, "", token, extra, sdk, callback);
        task.execute();
    }

    /**
     * The same log-on on the caller's thread; cancelToken is SDK's own, cancelled with this one.
     */
    public void syncConnect(String partnerKey, SDK sdk, Context context, String ssid, int apId, String extra,
            AuthCancelToken cancelToken, IWifiinWifiCallback callback) {
        this.apId = apId;
        task = new ConnectTask(this, context, ssid, apId, "", "", "", extra, sdk, callback);
        Map result = cancelToken != null && cancelToken.isCancelled() ? codeMap(2053) : task.connectInBackground();
        task.handleResult(result);
    }

    private static Map<String, Object> codeMap(int code) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("code", code);
        return m;
    }

    /** Keeps the hotspot being logged on to for a later log-off (link_SDK_status). */
    void onSsidPrepared(Context context, String ssid) {
        Map<String, String> status = new HashMap<String, String>();
        status.put("ssid", ssid);
        status.put("apid", String.valueOf(apId));
        status.put("apType", "2");
        WiFiinPreferences.setPreferenceString(context, "link_SDK_status", JsonUtils.mapToJson(status));
    }

    /**
     * Logs on to ssid with the login of apId: 1005 online, 1009 an SMS code was sent, 2001 no
     * login for apId, else the login's failure code.
     */
    int connectByApId(String encryption, Context context, String ssid, int apId, List<ClientAccount> accounts,
            String extraInfo, AuthCancelToken cancelToken, Network network) {
        WifiConnectService service = serviceFor(context, apId, network);
        if (service != null) {
            int code = service.connectWithAccounts(context, ssid, accounts, cancelToken);
            if (code == 1005) {
                WiFiinPreferences.setPreferenceInt(context, "AuthAccountId", service.getAccountId());
            }
            return code;
        }
        WifiConnectClient sms = smsLoginFor(context, apId, network);
        if (sms == null) {
            return 2001;
        }
        PingChecker ping = new PingChecker(context, network);
        int probe = ping.check();
        if (probe != 1) {
            return probe;
        }
        return sms.connectWithAuth(context, ssid, extraInfo, ping.getResponse(), ping.getFinalUrl(), cancelToken);
    }

    void onAuthSuccess(SDK sdk, Context context, String ssid, int apId, String password, String authType,
            IWifiinWifiCallback callback) {
        sdk.recordConnectSuccess(context, ssid, apId, 2, true, 1005, false, ssid, ssid, "", callback);
    }

    void handleWaitingSms(SDK sdk, Context context, String ssid, int apId, IWifiinWifiCallback callback) {
        sdk.notifyConnectProgress(1009, "验证码已发送，请输入短信验证码", callback);
    }

    void notifyResult(SDK sdk, Context context, String ssid, int code, String password, String authType,
            IWifiinWifiCallback callback) {
        sdk.handleConnectError(context, ssid, code, code == 2053 ? "认证被取消" : "认证失败", ssid, 0, "", "", callback);
    }

    /**
     * Submits the SMS code to the login of apid (or, for 0, the one that last asked for a code)
     * on a worker thread and reports the result as a log-on of the hotspot kept in
     * link_SDK_status.
     */
    public void smsCodeAuth(final Context context, String partnerUserId, final SDK sdk, int apid, String nation,
            final String phone, final String smsCode, final IWifiinWifiCallback callback) {
        final int id = apid > 0 ? apid : WiFiinPreferences.getPreferenceInt(context, "SMSAUTH_NEXTSTEP_APID", 0);
        this.apId = id;
        new Thread(new Runnable() {
            @Override
            public void run() {
                WifiConnectClient sms = smsLoginFor(context, id, null);
                String linked = WiFiinPreferences.getPreferenceString(context, "link_SDK_status");
                String ssid = linked.length() > 0 ? JsonUtils.jsonToMap(linked).get("ssid") : sdk.getCurentSSID();
                int code = sms == null ? 2001 : sms.connectWithFlag(context, phone, smsCode, true);
                if (code == 1005) {
                    onSsidPrepared(context, ssid);
                    onAuthSuccess(sdk, context, ssid, id, "", "", callback);
                } else {
                    notifyResult(sdk, context, ssid, code, "", "", callback);
                }
            }
        }).start();
    }

    /**
     * Logs off ssid through its login (logout of an account-based one or of an SMS
     * one) on a worker thread.
     */
    @Override
    public void disconnect(final SDK sdk, final Context context, final String ssid, final int apId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WifiConnectService service = serviceFor(context, apId, null);
                WifiConnectClient sms = smsLoginFor(context, apId, null);
                if (service == null && sms == null) {
                    sdk.notifyDisconnectError();
                    return;
                }
                if (service != null) {
                    service.logout(context);
                } else {
                    sms.logout(context);
                }
                WiFiinPreferences.setPreferenceString(context, "link_SDK_status", "");
                sdk.notifyDisconnectSuccess();
            }
        }).start();
    }

    @Override
    public void cancel() {
        Log.i(TAG, "cancel");
        if (task != null) {
            task.cancel();
        }
    }
}
