package com.evtatix.wifisdk.connect.zhongchuanglian;

import android.content.Context;
import android.net.Network;
import android.net.Uri;

import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.WifiConnectService;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.List;

public class ZhongChuangLianAuth implements WifiConnectService {

    private HttpClient client = null;
    private String logTag = "ZhongChuangLian";
    private int accountId = 0;
    private Network network = null;

    public ZhongChuangLianAuth(Context context) {
        this(context, null);
    }

    public ZhongChuangLianAuth(Context context, Network network) {
        client = new HttpClient(context,network);
        this.network = network;
    }

    @Override
    public int getErrorCode() {
        return 0;
    }

    @Override
    public int logout(Context context) {
        String myResponse = client.getPage("http://10.8.0.1/logout.html", 0);
        // A null response counts as no match, so an unreachable gateway yields 2052 rather than an
        // exception.
        boolean match = myResponse != null && myResponse.contains("10.8.0.1");
        return match ? 1006 : 2052;
    }


    @Override
    public int connectWithAccounts(Context context, String wifiSsid, List<ClientAccount> accounts, AuthCancelToken cancelToken) {
        if (cancelToken != null && cancelToken.isCancelled()) {
            Log.e(logTag, "认证被取消1");
            return 2053;
        }
        //首先判断是否已登录正常 如果正常 不需要再登录
        String pingResponse = client.getPage(System.getProperty("wifisdk.probe", "http://ping.hotspot-auth.example") + "/ping/check.html", 0);
        if (pingResponse != null && pingResponse.trim().equalsIgnoreCase("{\"result\":\"success\"}")) {
            Log.i(logTag, "Already loginned!~");
            return 1005;
        }
        for (ClientAccount clientAccount : accounts) {
            // Cancellation is rechecked before each account, so a cancel stops further attempts
            // but not a request already sent.
            if (cancelToken != null && cancelToken.isCancelled()) {
                Log.e(logTag, "认证被取消1");
                return 2053;
            }
            // Set before the attempt, so after every account fails getAccountId still returns the
            // last one tried.
            accountId = clientAccount.getId();
            String username = clientAccount.getAccount();
            String password = clientAccount.getPassword();
            // The gateway's reply is ignored; success is judged only by the connectivity check
            // that follows.
            client.getPage("http://10.8.0.1/login?username=" + Uri.encode(username) + "&password=" + Uri.encode(password), 0);
            NetConnection netConnection = new NetConnection(network);
            int state = netConnection.checkNetworkConnection();
            if (state > 0) {
                Log.i(logTag, "认证后验证网络成功");
                WiFiinPreferences.setPreferenceInt(context, "AuthAccountId", accountId);
                return 1005;
            }
        }
        return 2022;
    }

    @Override
    public boolean isBusinessCanceled() {
        return false;
    }

    @Override
    public int getAccountId() {
        return accountId;
    }

}
