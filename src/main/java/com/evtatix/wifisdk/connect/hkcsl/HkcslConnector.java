package com.evtatix.wifisdk.connect.hkcsl;

import android.content.Context;
import android.net.Network;

import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.operate.CmccConnector;
import com.evtatix.wifisdk.entity.Accounts;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.List;

/**
 * Hong Kong CSL portal log-on (apId 101): the same form log-on as CmccConnector. Its logout form
 * is kept in the preferences (CSL_LOGOFF_URL, CSL_LOGOUT_REQ), since the controller saves none
 * for CSL.
 */
public class HkcslConnector extends CmccConnector {

    public HkcslConnector(Context context) {
        this(context, null, null);
    }

    public HkcslConnector(Context context, AuthCancelToken cancelChecker, Network network) {
        super(context, cancelChecker, network);
        userAgent = "Mozilla/5.0 (Linux; Android)";
    }

    public int login(Context context, String ssid, List<Accounts> accounts, List<ClientAccount> clients, boolean retryFinish) {
        int ret = login(context, 101, ssid, accounts, clients, retryFinish);
        if (ret == 1) {
            WiFiinPreferences.setPreferenceString(context, "CSL_LOGOFF_URL", getLogoffUrl());
            WiFiinPreferences.setPreferenceString(context, "CSL_LOGOUT_REQ", getLogoutRequest());
        }
        return ret;
    }

    public void logout(Context context) {
        logout(context, WiFiinPreferences.getPreferenceString(context, "CSL_LOGOFF_URL"),
                WiFiinPreferences.getPreferenceString(context, "CSL_LOGOUT_REQ"), userAgent);
    }

    public String getLastResponse() {
        return getLogoutResponse();
    }
}
