package com.evtatix.wifisdk.connect.chinanet;

import android.content.Context;
import android.net.Network;
import android.os.Build;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.event.EventUtils;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.WifiConnector;
import com.evtatix.wifisdk.entity.Accounts;
import com.evtatix.wifisdk.entity.Address;
import com.evtatix.wifisdk.entity.ApAccount;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;

public class ChinaNetAuth {

    private String logTag = "ChinaNetAuth";

    private Context context;
    private String account;
    private int accountId;
    private int accountCount;
    private String loginUrl;
    private String redirectUrl;

    private PortalHttpClient client = null;
    private AuthCancelToken cancelChecker;
    private Network network;

    private String logoffUrl = "";
    private String logoffResponse = null;
    public boolean loginSuccess = false;
    private int chinaNetCode = 0;
    private String chinaNetMessage;
    private int portalCode;

    private List<ApAccount> failedAccounts;

    public ChinaNetAuth(Context context) {
        this(context, null, null);
    }

    public ChinaNetAuth(Context context, AuthCancelToken cancelChecker, Network network) {
        this.context = context;
        this.cancelChecker = cancelChecker;
        this.network = network;
        if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.client = new PortalHttpClient(network);
        } else {
            this.client = new PortalHttpClient();
        }
    }

    private int loginWithAccount(Context context, String ssid, String account, String pwd, String authRegion) {
        FormBody formBody = buildLoginForm(account, pwd, authRegion);

        int loginCode = 0;
        HttpResponseResult result = this.client.postRequest(loginUrl, formBody, true);
        if (result != null) {
            String response = result.getBody();
            String xmlValue = extractAccessGatewayXml(response);
            if (xmlValue != null) {
                WiFiinPreferences.setPreferenceString(context, "response_info", response);
                PortalResponse parser = new PortalResponse(xmlValue);
                this.chinaNetCode = parser.getResponseCode();
                this.chinaNetMessage = parser.getReplyMessage();
                Log.i(logTag, "chinaNetCode = " + chinaNetCode + " chinaNetMsg = " + chinaNetMessage);
                if (parser.getMessageType() == 120) {
                    if (parser.isSuccess()) {
                        Log.i(logTag, "认证成功");
                        this.loginSuccess = true;
                        this.logoffUrl = parser.getLogoffUrl();
                        WiFiinPreferences.setPreferenceString(this.context, "CHINANET_LOGOFF_URL", this.logoffUrl);
                    } else {
                        this.loginSuccess = false;
                        loginCode = parser.getResponseCode() + 30000;
                        Log.i(logTag, "wsipr.IsSuccess(): false, loginret: " + loginCode);
                    }
                } else {
                    this.loginSuccess = false;
                }
            }
        }
        Log.i(logTag, "====1========");
        int verifySsidResult = verifySsid(context, ssid);
        if (verifySsidResult != 1) {
            return verifySsidResult;
        }

        verifySsidResult = new NetConnection(this.cancelChecker, 10, this.network).checkNetworkConnection();
        return verifySsidResult;
    }

    private int probePortal(String validateHost, String[] expectedContent) {
        Log.i(logTag, "searchPortal = " + validateHost);
        if (validateHost == null || validateHost.length() <= 0 || !validateHost.startsWith("http")) {
            AppLog.debug(logTag, "bad url => null");
            return -1;
        }
        HttpResponseResult result = this.client.getRequest(validateHost, true);
        if (result != null) {
            int code = result.getCode();
            String location = result.getLocation();
            Log.i(logTag, "code = " + code);
            Log.i(logTag, "location = " + location);
            if ((code == 302 || code == 301 || code == 307) && location != null && location.length() > 0) {
                this.redirectUrl = UrlBuilder.resolveUrl(location, this.client.getLastUrl());
                Log.i(logTag, "redirectUrl = " + this.redirectUrl);
                return 0;
            }
            if (code == 200) {
                String html = result.getBody();
                if (html != null) {
                    if (expectedContent != null && expectedContent.length > 0) {
                        for (int i = 0; i < expectedContent.length; i++) {
                            if (html.trim().equalsIgnoreCase(expectedContent[i])) {
                                return 1;
                            }
                        }
                    }
                    String refreshJumpUrl = UrlBuilder.findRefreshUrl(this.client.getLastUrl(), html);
                    if (refreshJumpUrl != null && refreshJumpUrl.startsWith("http")) {
                        this.redirectUrl = refreshJumpUrl;
                        Log.i(logTag, "refreshJumpUrl =" + this.redirectUrl);
                        return 0;
                    } else if (html.indexOf("https://wlan.ct10000.com") > -1) {
                        this.redirectUrl = "https://wlan.ct10000.com";
                        AppLog.debug(logTag, "redirectUrl_222=" + redirectUrl);
                        return 0;
                    } else if (html.indexOf("http://wlan.ct10000.com") > -1) {
                        this.redirectUrl = "http://wlan.ct10000.com";
                        AppLog.debug(logTag, "redirectUrl_333=" + redirectUrl);
                        return 0;
                    }
                }
            }
        }
        return -1;
    }

    private String getLoginPage(String portalUrl, boolean followRedirect) {
        if (portalUrl == null || portalUrl.length() <= 0) {
            return null;
        }
        if (!portalUrl.startsWith("http")) {
            return null;
        }

        String xmlValue = null;
        HttpResponseResult result = this.client.getRequest(portalUrl, followRedirect);
        if (result == null) {
            return null;
        }
        try {
            Log.e(this.logTag, "------------1--------------- ");
            int code = result.getCode();
            Log.e(this.logTag, "------------2--------------- ");
            String location = result.getLocation();
            Log.e(this.logTag, "code = " + code);
            Log.e(this.logTag, "location = " + location);
            if ((code == 302 || code == 301 || code == 307) && location != null && location.length() > 0) {
                Log.i(logTag, "getLoginURL catch 302 Location = " + location);
                xmlValue = getLoginPage(UrlBuilder.resolveUrl(location, this.client.getLastUrl()), followRedirect);
            } else {
                Log.e(this.logTag, "-------------3-------------- ");
                String html = result.getBody();
                Log.e(this.logTag, "html = " + CommonUtils.formatForLog(html, false));
                xmlValue = extractAccessGatewayXml(html);
            }
        } catch (Exception e) {
            Log.e(this.logTag, "Exception = " + e.toString());
        }
        return xmlValue;
    }

    private FormBody buildLoginForm(String account, String pwd, String authRegion) {
        String[] locationCodeArr = null;
        String userName;
        if (isValidAccount(account)) {
            userName = String.format("%s@%s", account, "wlan.sck.chntel.com");
        } else {
            if (authRegion != null && !"null".equals(authRegion) && !"".equals(authRegion)) {
                locationCodeArr = authRegion.split("\\|");
            }
            String openLocationCode = null;
            if (locationCodeArr != null && locationCodeArr.length > 0) {
                int length = locationCodeArr.length;
                for (int i = 0; i < length; i++) {
                    String openLocation = locationCodeArr[i];
                    if (openLocation.equals(WiFiinPreferences.getPreferenceString(this.context, "openlocationNet"))) {
                        openLocationCode = WiFiinPreferences.getPreferenceString(this.context, "openlocationCodeNet");
                        break;
                    }
                }
            }
            if (openLocationCode == null) {
                openLocationCode = selectLocationCode(this.context, locationCodeArr);
            }
            userName = String.format("%s@%s", account, "wlan." + openLocationCode + ".chntel.com");
        }
        AppLog.debug(this.logTag, "userName = " + userName);

        Map<String, String> formParam = new HashMap();
        formParam.put("button", "Login");
        formParam.put("FNAME", "0");
        formParam.put("OriginatingServer", "http://www.baidu.com");
        formParam.put("UserName", userName);
        formParam.put("Password", pwd);
        return PortalHttpClient.buildFormBody(formParam);
    }

    private void uploadPortalInfo(Context context, String apName, String loginPage) {
        Address address = CommonUtils.getAddress(context);
        Map<String, String> uploadParam = new HashMap();
        uploadParam.put("LoginPortalPage", loginPage);
        uploadParam.put("ApMac", WiFiinPreferences.getPreferenceString(context, "apMacAddr"));
        uploadParam.put("ApName", apName);
        uploadParam.put("LoginPortalLatitude", String.valueOf(address.getLatitude()));
        uploadParam.put("LoginPortalLongitude", String.valueOf(address.getLongitude()));
        uploadParam.put("Province", address.getProvince());
        uploadParam.put("City", address.getCity());
        uploadParam.put("LoginPortalAddress", address.getProvince() + address.getCity() + address.getDistrict() + address.getStreet() + address.getStreetNumber());
        EventUtils.saveEvent(context, "LoginPortalPage", uploadParam);
    }

    public static boolean isValidAccount(String account) {
        if (account == null || account.length() <= 0) {
            return false;
        }
        return Pattern.compile("^W6[0-9]{10}$").matcher(account).find();
    }

    private String extractAccessGatewayXml(String xml) {
        if (xml != null && xml.length() > 0) {
            Pattern pattern = Pattern.compile("<\\?xml\\s+[\\s\\S]+?</WISPAccessGatewayParam>");
            Matcher matcher = pattern.matcher(xml);
            if (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                if (start >= 0 && end >= 0) {
                    xml = xml.substring(start, end);
                    return xml;
                }
            }
        }
        return null;
    }

    // Returns 1 when already online, 0 when a portal redirect was found, -1 otherwise.
    private int findPortalUrl() {
        Log.i(this.logTag, "findPortalUrl start");
        int rs = probePortal(System.getProperty("wifisdk.probe", "http://ping.portal-check.example") + "/ping/check.html", new String[]{"{\"result\":\"success\"}"});
        if (rs == -1) {
            rs = probePortal("http://203.0.113.176/js/net.txt", new String[]{"var net = {name:\"nordetra\"}"});
        }
        Log.i(this.logTag, "findPortalUrl end = " + rs);
        return rs;
    }

    public int verifySsid(Context context, String targetSsid) {
        int rs = 0;
        String ssid = null;
        if (this.network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ssid = WifiConnector.getCurrentSsid(context);
        } else {
            ssid = WifiConnector.getCurrentNetType(context);
        }
        if (targetSsid != null && targetSsid.equalsIgnoreCase(ssid)) {
            rs = 1;
        } else {
            Log.i(this.logTag, "Wrong hot name :" + ssid);
            rs = -5;
        }
        return rs;
    }

    public int login(Context context, String ssid, List<Accounts> accounts, List<ClientAccount> clientAccounts) {
        if (this.cancelChecker != null && this.cancelChecker.isCancelled()) {
            Log.e(this.logTag, "认证被取消1");
            return -9;
        }

        int rs = findPortalUrl();
        if (this.cancelChecker != null && this.cancelChecker.isCancelled()) {
            Log.e(this.logTag, "认证被取消2");
            return -9;
        }

        if (rs == -1) {
            Log.i(this.logTag, "PortalURL获取失败了");
            return -3;
        }

        if (rs == 1) {
            Log.i(this.logTag, "已经有网了");
            int ret = verifySsid(context, ssid);
            if (ret == 1) {
                return 3;
            }
            return ret;
        }

        String portalPage = getLoginPage(this.redirectUrl, true);
        if (this.cancelChecker != null && this.cancelChecker.isCancelled()) {
            Log.e(this.logTag, "认证被取消3");
            return -9;
        }

        if (portalPage == null) {
            Log.e(this.logTag, "portal 获取失败");
            return -3;
        }

        String loginURL = parseLoginUrl(portalPage);
        if (loginURL == null || loginURL.length() <= 0 || !loginURL.startsWith("http")) {
            uploadPortalInfo(this.context, ssid, portalPage);
            return -1;
        }
        this.loginUrl = loginURL;
        if (this.cancelChecker != null && this.cancelChecker.isCancelled()) {
            Log.e(this.logTag, "认证被取消4");
            return -9;
        }

        long beginTime;
        int loginRet;
        if (clientAccounts != null) {
            this.accountCount = 0;
            beginTime = System.currentTimeMillis();
            for (ClientAccount clientAccount : clientAccounts) {
                if (this.cancelChecker != null && this.cancelChecker.isCancelled()) {
                    Log.e(this.logTag, "认证被取消5");
                    return -9;
                }
                AppLog.debug(logTag, "本地账号认证：" + clientAccount.getAccount());
                this.accountId = clientAccount.getId();
                this.accountCount++;
                loginRet = loginWithAccount(context, ssid, clientAccount.getAccount(), clientAccount.getPassword(), clientAccount.getAuthRegion());
                if (loginRet > 0) {
                    AppLog.debug(logTag, "本地账号认证成");
                    return loginRet;
                }
                if (System.currentTimeMillis() - beginTime > 30000L) {
                    break;
                }
            }
            this.accountId = 0;
        } else {
            this.failedAccounts = new ArrayList();
            beginTime = System.currentTimeMillis();
            for (Accounts tempAccount : accounts) {
                if (this.cancelChecker != null && this.cancelChecker.isCancelled()) {
                    Log.e(this.logTag, "认证被取消6");
                    return -9;
                }
                this.account = tempAccount.getAccount();
                this.accountId = tempAccount.getId();

                loginRet = loginWithAccount(context, ssid, tempAccount.getAccount(), tempAccount.getPassword(), tempAccount.getAuthRegion());
                if (loginRet > 0) {
                    return loginRet;
                }
                ApAccount apAccount = new ApAccount();
                apAccount.setAccount(tempAccount.getAccount());
                apAccount.setAccountId(this.accountId);
                apAccount.setPassword(tempAccount.getPassword());
                apAccount.setError(this.chinaNetCode + "");
                apAccount.setMsg(this.chinaNetMessage);
                AppLog.debug(logTag, "account = " + tempAccount.getAccount() + "  chinaNetMsg = " + this.chinaNetMessage);
                this.failedAccounts.add(apAccount);
                if (System.currentTimeMillis() - beginTime > 30000L) {
                    break;
                }
            }
        }
        AppLog.debug(logTag, "认证失败！");
        return 0;
    }

    public String getAccount() {
        return this.account;
    }

    // Falls back to "sh" when no location code can be resolved.
    public String selectLocationCode(Context context, String[] openLocationArr) {
        if (openLocationArr == null || openLocationArr.length < 1) {
            return "sh";
        }
        int message = 0;
        String str = null;
        if (message == 0 || "".equals(str)) {
            for (String openLocation : openLocationArr) {
                Map<String, String> locationMap = JsonUtils.jsonToMap(CommonUtils.getLocationCodeJson());
                if (locationMap.containsKey(openLocation)) {
                    WiFiinPreferences.setPreferenceString(context, "openlocationNet", openLocation);
                    WiFiinPreferences.setPreferenceString(context, "openlocationCodeNet", locationMap.get(openLocation));
                    str = locationMap.get(openLocation);
                }
            }
        }
        if (str == null || "".equals(str)) {
            str = "sh";
        }
        return str;
    }

    public int getAccountId() {
        return this.accountId;
    }

    public String parseLoginUrl(String xml) {
        if (xml == null) {
            return null;
        }
        PortalResponse parser = new PortalResponse(xml);

        AppLog.debug(this.logTag, "parser.getMessageType() =" + parser.getMessageType());
        if (parser.getMessageType() == 100) {
            String loginURL = parser.getLoginUrl();
            String abortLoginURL = parser.getResultsUrl();
            if (loginURL.trim().startsWith("?")) {
                loginURL = abortLoginURL.trim() + loginURL;
            }
            Log.e(this.logTag, "=====loginURL = " + loginURL);
            Log.e(this.logTag, "=====AbortLoginURL = " + abortLoginURL);
            return loginURL;
        }
        return null;
    }

    public int getAccountCount() {
        return this.accountCount;
    }

    public int getPortalCode() {
        return this.portalCode;
    }

    public List<ApAccount> getFailedAccounts() {
        return this.failedAccounts;
    }

    public String getLogoffResponse() {
        return this.logoffResponse;
    }

    public boolean logout() {
        if ((this.logoffUrl == null || this.logoffUrl.length() <= 0)) {
            this.logoffUrl = WiFiinPreferences.getPreferenceString(this.context, "CHINANET_LOGOFF_URL");
        }
        if (this.logoffUrl == null || this.logoffUrl.length() <= 0 || !this.logoffUrl.startsWith("http")) {
            return false;
        }

        HttpResponseResult result = this.client.getRequest(this.logoffUrl, true);
        if (result != null) {
            int code = result.getCode();
            this.logoffResponse = result.getBody();
            if (code == 200) {
                String xmlValue = extractAccessGatewayXml(this.logoffResponse);
                AppLog.debug(this.logTag, "NORDETRA logout start");
                AppLog.debug(this.logTag, "logoutInthread:" + xmlValue);
                if (xmlValue != null) {
                    PortalResponse parser = new PortalResponse(xmlValue);
                    if (parser.getMessageType() == 130) {
                        if (parser.isSuccess()) {
                            AppLog.debug(this.logTag, "nordetra logout success");
                            this.context.getSharedPreferences("NORDETRA_CTWIFI", Context.MODE_PRIVATE).edit().remove("LOGOFF_URL").commit();
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

}
