package com.evtatix.wifisdk.connect.operate;

import android.content.Context;
import android.net.Network;

import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.WifiConnector;
import com.evtatix.wifisdk.entity.Accounts;
import com.evtatix.wifisdk.entity.ApAccount;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * China Unicom portal log-on (apId 2) with the Unicom client's agent (HttpConnector): the probe's
 * redirect leads to the portal, whose login form takes each account in turn until the network
 * answers. authURLReferer (the portal) and formParams (the form posted) are what logout sends
 * back. Results as CmccConnector's.
 */
public class PortalAuth {

    public boolean loggedIn = false;
    public String authURLReferer = "";
    public Map<String, String> formParams = null;
    public String userAgent = "Chinaunicom /1.0 (Wlan Client;iOS4.1)";
    public HttpConnector http;
    public OkHttpSender form;

    private final AuthCancelToken cancelChecker;
    private final Network network;
    private final List<ApAccount> apAccounts = new ArrayList<ApAccount>();
    private int accountIndex = 0;
    private int attemptCount = 0;
    private int accountId = 0;

    public PortalAuth() {
        this(null, null);
    }

    public PortalAuth(AuthCancelToken cancelChecker, Network network) {
        this.cancelChecker = cancelChecker;
        this.network = network;
        this.http = new HttpConnector(network);
        this.form = new OkHttpSender(network);
    }

    private boolean cancelled() {
        return cancelChecker != null && cancelChecker.isCancelled();
    }

    public int authenticate(Context context, String ssid, List<Accounts> accounts, List<ClientAccount> clients) {
        if (cancelled()) {
            return -9;
        }
        if (!http.sendDataGet(false, System.getProperty("wifisdk.probe", "http://ping.portal-check.example") + "/ping/check.html")) {
            return -3;
        }
        String page = http.getLastResponse();
        if (page.trim().equalsIgnoreCase("{\"result\":\"success\"}")) {
            return ssid.equalsIgnoreCase(WifiConnector.getCurrentNetType(context)) ? 3 : -5;
        }
        authURLReferer = http.getLocation() + "/";
        FormBean bean = UrlBuilder.findForm(page, "");
        if (bean == null) {
            return -1;
        }
        String loginUrl = UrlBuilder.resolveUrl(bean.getAction(), authURLReferer);
        boolean server = accounts != null;
        List<String[]> tries = new ArrayList<String[]>();
        if (server) {
            for (Accounts a : accounts) {
                tries.add(new String[]{a.getAccount(), a.getPassword(), String.valueOf(a.getId())});
            }
        } else if (clients != null) {
            for (ClientAccount a : clients) {
                tries.add(new String[]{a.getAccount(), a.getPassword(), String.valueOf(a.getId())});
            }
        }
        for (String[] t : tries) {
            if (cancelled()) {
                return -9;
            }
            if (server) {
                attemptCount++;
            } else {
                accountIndex++;
            }
            Map<String, String> params = bean.getParams();
            CmccConnector.fillCredentials(params, t[0], t[1]);
            if (http.sendDataPost(false, loginUrl, encode(params))
                    && new NetConnection(cancelChecker, 10, network).checkNetworkConnection() > 0) {
                loggedIn = true;
                accountId = Integer.parseInt(t[2]);
                formParams = params;
                return 1;
            }
            if (server) {
                ApAccount failed = new ApAccount();
                failed.setAccount(t[0]);
                failed.setAccountId(Integer.parseInt(t[2]));
                failed.setPassword(t[1]);
                failed.setError("0");
                failed.setMsg(http.getLastResponse());
                apAccounts.add(failed);
            }
        }
        return 0;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder data = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                data.append(data.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return data.toString();
    }

    /**
     * Posts the saved form (JSON) to url: through the Unicom client (http) when ua is its agent,
     * else as a browser form (form).
     */
    public void logout(String url, String postData, String ua) {
        Map<String, String> params = JsonUtils.jsonToMap(postData);
        if (userAgent.equals(ua)) {
            http.sendDataPost(false, url, encode(params));
        } else {
            form.sendDataPost(url, OkHttpSender.buildFormBody(params), ua);
        }
    }

    public List<ApAccount> getApAccounts() {
        return apAccounts;
    }

    public int getAccountIndex() {
        return accountIndex;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public int getAccountId() {
        return accountId;
    }
}
