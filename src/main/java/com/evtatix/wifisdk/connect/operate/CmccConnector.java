package com.evtatix.wifisdk.connect.operate;

import android.content.Context;
import android.net.Network;

import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.WifiConnector;
import com.evtatix.wifisdk.entity.Accounts;
import com.evtatix.wifisdk.entity.ApAccount;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * China Mobile portal log-on (CMCC, CMCC-edu, CMCC-WEB): the probe's redirect leads to the portal
 * page, whose login form takes each account in turn until the network answers. The page after a
 * log-on carries the logout form (its action and fields are what logout sends back).
 * Results: 1 online, 3 already online, 0 every account refused, -1 no login form, -3 no portal,
 * -5 on another SSID, -9 cancelled.
 */
public class CmccConnector {
    private static final String TAG = "CmccConnector";

    public boolean loginSuccess = false;
    public String userAgent = "G3WLAN";

    private final HttpClient http;
    private final AuthCancelToken cancelChecker;
    private final Network network;
    private final List<ApAccount> failedAccounts = new ArrayList<ApAccount>();
    private String portalUrl = "";
    private String logoffUrl = "";
    private String logoutRequest = "";
    private String userName = "";
    private String logoutResponse = null;
    private int accountId = 0;
    private int localAccountCount = 0;
    private int serverAccountCount = 0;

    public CmccConnector(Context context, AuthCancelToken cancelChecker, Network network) {
        this.http = new HttpClient(context, network);
        this.cancelChecker = cancelChecker;
        this.network = network;
    }

    private boolean cancelled() {
        return cancelChecker != null && cancelChecker.isCancelled();
    }

    public int login(Context context, int apId, String ssid, List<Accounts> accounts, List<ClientAccount> clients, boolean retryFinish) {
        if (cancelled()) {
            return -9;
        }
        String page = http.getPage(System.getProperty("wifisdk.probe", "http://ping.portal-check.example") + "/ping/check.html", 1);
        if (page == null || page.length() == 0) {
            return -3;
        }
        if (page.trim().equalsIgnoreCase("{\"result\":\"success\"}")) {
            return ssid.equalsIgnoreCase(WifiConnector.getCurrentNetType(context)) ? 3 : -5;
        }
        String refresh = UrlBuilder.findRefreshUrl(http.lastUrl, page);
        if (refresh != null) {
            page = http.getPage(refresh, 1);
        }
        portalUrl = http.lastUrl;
        FormBean form = UrlBuilder.findForm(page, "loginform");
        if (form == null) {
            form = UrlBuilder.findForm(page, "");
        }
        if (form == null) {
            return -1;
        }
        String loginUrl = UrlBuilder.resolveUrl(form.getAction(), portalUrl);
        List<String[]> tries = new ArrayList<String[]>();
        if (accounts != null) {
            for (Accounts a : accounts) {
                tries.add(new String[]{a.getAccount(), a.getPassword(), String.valueOf(a.getId()), "server"});
            }
        } else if (clients != null) {
            for (ClientAccount a : clients) {
                tries.add(new String[]{a.getAccount(), a.getPassword(), String.valueOf(a.getId()), "local"});
            }
        }
        for (String[] t : tries) {
            if (cancelled()) {
                return -9;
            }
            if ("server".equals(t[3])) {
                serverAccountCount++;
            } else {
                localAccountCount++;
            }
            Map<String, String> params = form.getParams();
            fillCredentials(params, t[0], t[1]);
            String reply = http.postForm(loginUrl, http.toFormBody(params), 1);
            if (reply != null && new NetConnection(cancelChecker, 10, network).checkNetworkConnection() > 0) {
                loginSuccess = true;
                accountId = Integer.parseInt(t[2]);
                userName = t[0];
                FormBean logout = UrlBuilder.findForm(reply, "logout");
                if (logout != null) {
                    logoffUrl = UrlBuilder.resolveUrl(logout.getAction(), http.lastUrl);
                    StringBuilder data = new StringBuilder();
                    for (Map.Entry<String, String> e : logout.getParams().entrySet()) {
                        data.append(data.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
                    }
                    logoutRequest = data.toString();
                }
                return 1;
            }
            if ("server".equals(t[3])) {
                ApAccount failed = new ApAccount();
                failed.setAccount(t[0]);
                failed.setAccountId(Integer.parseInt(t[2]));
                failed.setPassword(t[1]);
                failed.setError("0");
                failed.setMsg(reply == null ? "" : reply);
                failedAccounts.add(failed);
            }
            if (retryFinish) {
                break;
            }
        }
        Log.i(TAG, "every account refused");
        return 0;
    }

    /**
     * Sets the form's user name field (USER, or a name with "user" or "account") and password
     * field (PWD, or a name with "pwd" or "pass").
     */
    static void fillCredentials(Map<String, String> params, String account, String password) {
        for (String key : params.keySet()) {
            String k = key.toLowerCase();
            if (k.contains("user") || k.contains("account")) {
                params.put(key, account);
            } else if (k.contains("pwd") || k.contains("pass")) {
                params.put(key, password);
            }
        }
    }

    /**
     * Posts the saved logout request (name=value pairs) to url with the user agent of the log-on.
     */
    public void logout(Context context, String url, String data, String ua) {
        if (url == null || !url.startsWith("http")) {
            return;
        }
        logoutResponse = http.postForm(url, http.toFormBody(UrlBuilder.parseParams("?" + data)), "G3WLAN".equals(ua) ? 1 : 0);
    }

    public String getLogoutResponse() {
        return logoutResponse;
    }

    public List<ApAccount> getFailedAccounts() {
        return failedAccounts;
    }

    public String getPortalUrl() {
        return portalUrl;
    }

    public int getLocalAccountCount() {
        return localAccountCount;
    }

    public int getServerAccountCount() {
        return serverAccountCount;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getLogoffUrl() {
        return logoffUrl;
    }

    public String getLogoutRequest() {
        return logoutRequest;
    }

    public String getUserName() {
        return userName;
    }
}
