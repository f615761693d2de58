/*
 * Signs a device in to a captive portal with stored client accounts and signs it out later.
 * connectWithAccounts fetches a probe page without redirects; a page that looks like the real
 * search site means the device is already online. Otherwise the response is handed to portalLogin,
 * which takes the wlan* parameters from it and sends a GET login with an encrypted password.
 * Success is judged only by a connectivity check. On the first success the logout URL and SSID are
 * stored, encoded, under one preference key; logout reads them back, checks the current network
 * and requests that URL.
 */
package com.evtatix.wifisdk.connect.woyun;

import android.content.Context;
import android.net.Network;

import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.WifiConnectService;
import com.evtatix.wifisdk.connect.WifiConnector;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 沃云认证
 */
public class WoYunAuthentication implements WifiConnectService {
    private static String TAG = "WoYunAuthentication";
    private HttpClient httpClient=null;
    private Network network;
    /**
     * Holds encoded JSON with logOutUrl and ssid. connectWithAccounts writes it on success, and
     * logout reads it and empties it after a successful logout.
     */
    private static final String LOGOUT_PARAMS_KEY="woyun_logout_parameters";
    /**
     * Set before each login attempt, so after all attempts fail it holds the last account tried;
     * it is 0 before any attempt.
     */
    private int accountId = 0;
    public WoYunAuthentication(Context context)
    {
        this(context, null);
    }
    public WoYunAuthentication(Context context, Network network)
    {
        httpClient = new HttpClient(context,network);
        this.network = network;
    }

    /**
     * 检测某页面是否可达
     */
    private boolean isPageReachable(String pageUrl) {
        // Any non-empty body counts as reachable; the content is not checked.
        String html = httpClient.getPageNoRedirect(pageUrl, true, 0);
        Log.e(TAG, "html = " + html);
        if (html == null || html.length() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 沃云 portal 认证
     *
     * @param account  账号
     * @param password 密码
     * @param keyPageUrl 请求探测页面时返回的 html
     * @return true : 认证成功 , false : 认证失败
     */
    private boolean portalLogin(String account, String password, String keyPageUrl) {

        // Parses parameters out of the probe response passed in; its wlan* entries feed the ssid,
        // mac, ip, apmac, acip and acCode login fields.
        Map<String, String> variablesMap = UrlBuilder.parseParams(keyPageUrl);

        // 将登陆参数的key,value组装成map集合,方便后面对登陆参数的操作
        Map<String, String> parametersMap = new HashMap<String, String>();

        parametersMap.put("vnoCode", "YOUR_VNO_CODE");
        parametersMap.put("custCode", account);
        // If encryption throws, the password field is left out and the login request is still
        // sent.
        try {
            // 密码加密后再传
            parametersMap.put("password", TripleDesCipher.encrypt("YOUR_3DES_KEY", password, "YOUR_3DES_IV"));
        } catch (Exception e) {
            Log.e(TAG, "加密报了异常");
            e.printStackTrace();
        }
        parametersMap.put("deviceType", "phone");
        parametersMap.put("ssid", variablesMap.get("ssid"));
        parametersMap.put("mac", variablesMap.get("wlanstamac"));
        parametersMap.put("ip", variablesMap.get("wlanuserip"));
        parametersMap.put("apmac", variablesMap.get("wlanapmac"));
        parametersMap.put("acip", variablesMap.get("wlanacip"));
        parametersMap.put("acCode", variablesMap.get("wlanacname"));
        parametersMap.put("authDevType", "A00");

        // 重组接口地址
        String loginUrl = UrlBuilder.resolveUrl("/api/interface.login", keyPageUrl);

        Log.e(TAG, "Login url : " + loginUrl);

        // 重新生成url
        String query = "?";
        // Values are appended without URL encoding, in HashMap order, and the trailing "&" is cut,
        // so "?a=1&b=2&" becomes "?a=1&b=2".
        for (String key : parametersMap.keySet()) {
            query += key + "=" + parametersMap.get(key) + "&";
        }
        loginUrl = loginUrl + query.substring(0, query.lastIndexOf("&"));

        // 模拟真实请求
        String html = httpClient.getPageNoRedirect(loginUrl, true, 0);

        Log.e(TAG, "html = " + html);

        // The login response is only logged; the result depends on the connectivity check alone.
        boolean result = false;
        // 检测是否验证成功
        NetConnection connection=new NetConnection(network);
        if(connection.checkNetworkConnection()>0)
        {
            Log.i(TAG,"认证后验证网络成功");
            result=true;
        }
        return result;
    }

    @Override
    public int getErrorCode() {
        return 0;
    }

    @Override
    public int logout(Context context) {
        int result;
        // Missing, cleared or unparseable saved parameters give 2047.
        String logOutJsonString=WiFiinPreferences.getPreferenceString(context, LOGOUT_PARAMS_KEY);
        Map<String,String> parmaMap = JsonUtils.jsonToMap(CommonUtils.decode(logOutJsonString, false));
        if (parmaMap == null || parmaMap.size() <= 0) {
            return 2047;
        }
        // Logout is attempted only on the network whose SSID was stored at login; any other
        // network gives 2046.
        String curSsid = WifiConnector.getCurrentNetType(context);
        if (curSsid == null || !curSsid.equals(parmaMap.get("ssid"))) {
            return 2046;
        }
        // 直接请求下线接口
        if(isPageReachable(parmaMap.get("logOutUrl"))) {
            // 如果下线成功则清空本地的cache
            WiFiinPreferences.setPreferenceString(context,LOGOUT_PARAMS_KEY,"");
            result = 1006;
        } else {
            // The saved parameters are kept on failure, so a later logout can retry the same URL.
            result = 2052;
        }
        return result;
    }

    @Override
    public int connectWithAccounts(Context context, String ssid, List<ClientAccount> accounts, AuthCancelToken cancelToken) {
        int result;
        if(cancelToken != null && cancelToken.isCancelled())
        {
            Log.e(TAG,"认证被取消1");
            return 2053;
        }
        // 用于请求认证的页面
        String baiduHtml = httpClient.getPageNoRedirect("http://www.baidu.com", true, 0);

        // Any of these substrings in the probe response means the device is already online, so it
        // returns 1005 without using an account.
        if (baiduHtml != null
                && baiduHtml.length() > 0
                && (baiduHtml.contains("m.baidu.com")
                || baiduHtml.contains("m.baidu.com/news")
                || baiduHtml.contains("百度")
                || baiduHtml.contains("news.baidu.com"))) {
            return 1005;
        }

        if(cancelToken != null && cancelToken.isCancelled())
        {
            Log.e(TAG,"认证被取消2");
            return 2053;
        }

        // A null or empty account list gives 2020.
        if (accounts != null && accounts.size() > 0) {
            String account;
            String password;
            boolean isSuccess = false;
            // Tries the accounts in order and stops at the first that gets network access;
            // cancellation is checked after each failed try.
            for (ClientAccount clientAccount : accounts) {
                //保存认证账号ID
                accountId = clientAccount.getId();
                account = clientAccount.getAccount();
                password = clientAccount.getPassword();
                // The probe response is passed as the key page, and its parameters drive the
                // login.
                isSuccess = portalLogin(account, password, baiduHtml);
                if (isSuccess) {
                    // 缓存下线的参数
                    // 拼接下线操作的接口 ，用于注销
                    String logoutUrl = UrlBuilder.resolveUrl("/api/interface.logout?vnoCode=YOUR_VNO_CODE&custCode=" + account, baiduHtml);

                    // 将下线请求链接组装成配置
                    Map<String, String> params = new HashMap<String, String>();

                    // The logout URL is resolved against the same probe response as the login URL,
                    // with the account appended unencoded.
                    params.put("logOutUrl", logoutUrl);
                    // 缓存SSID,下线时与当前网络比对
                    params.put("ssid", ssid);
                    // Records which account succeeded under a separate preference, alongside the
                    // accountId field.
                    WiFiinPreferences.setPreferenceInt(context, "AuthAccountId", clientAccount.getId());
                    WiFiinPreferences.setPreferenceString(context, LOGOUT_PARAMS_KEY,
                            CommonUtils.encode(JsonUtils.mapToJson(params),false));
                    break;
                }
                if(cancelToken != null && cancelToken.isCancelled())
                {
                    Log.e(TAG,"认证被取消3");
                    return 2053;
                }
            }
            // 1005 if any account succeeded, otherwise 2022.
            result = isSuccess ? 1005 : 2022;
        } else {
            result = 2020;
        }
        return result;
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
