package com.evtatix.wifisdk.connect.smscodeauth;

import android.content.Context;
import android.net.Network;

import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.WifiConnectClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the SMS-code portal logins. Each runs in three steps: connect (is this page its portal:
 * 1, else a failure code), connectWithAuth (ask for a code: 1009, or 1005 when already let on)
 * and connectWithFlag (submit the code: 1005, else a failure code). A page that is not its portal
 * is kept through setUnknownPage for the caller.
 */
public abstract class SmsCodeAuthenticatorBase implements WifiConnectClient {

    protected String tag = getClass().getSimpleName();
    protected String logTag = tag;
    /** The steps' URLs and replies under fixed keys, for the caller's report. */
    protected Map<String, String> resultMap = new HashMap<String, String>();
    private String unknownPage = null;

    /** Each login keeps the network its requests are bound to itself. */
    public SmsCodeAuthenticatorBase(Network network) {
    }

    @Override
    public void setUnknownPage(String unknownPage) {
        this.unknownPage = unknownPage;
    }

    @Override
    public String getUnknownPage() {
        return unknownPage;
    }

    @Override
    public boolean cancel() {
        return false;
    }

    /** connect unless the token is already cancelled (2053). */
    @Override
    public int connect(Context context, String page, String url, AuthCancelToken token) {
        return token != null && token.isCancelled() ? 2053 : connect(context, page, url);
    }

    /** The code request step; a login that names it requestValidateCode overrides that instead. */
    @Override
    public int connectWithAuth(Context context, String ssid, String phone, String page, String url, AuthCancelToken token) {
        return requestValidateCode(context, ssid, phone, page, url, token);
    }

    /** The code request; 2023 (not this portal) unless the login has one. */
    public int requestValidateCode(Context context, String ssid, String phone, String page, String url, AuthCancelToken token) {
        return 2023;
    }

    /** The code submit; 2024 (not let on) for a login without that step. */
    @Override
    public int connectWithFlag(Context context, String phone, String smsCode, boolean flag) {
        return 2024;
    }

    @Override
    public int logout(Context context) {
        return 0;
    }

    @Override
    public void notifyState(Context context, String ssid) {
    }
}
