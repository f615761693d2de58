/*
 * Logs a device into a captive Wi-Fi portal and logs it out again. login calls fetchPortalParams
 * first, which fetches a probe page and, unless the reply already reports success, pulls the login
 * form's inputs and action out of the HTML with parseForm. It then tries each account or client
 * credential in turn. fillCredentials writes the credential into the form map, and performAuth
 * posts the form, digs the reply XML out of an HTML comment with extractAuthReply and parseXml,
 * and stores the logoff URL in preferences. Success is judged by checkSsid plus a connectivity
 * check, and per-attempt results stay in fields that callers read through the getters after login
 * returns.
 */
package com.evtatix.wifisdk.connect.operate;

import android.content.Context;
import android.net.Network;
import android.os.Build;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.WifiConnector;
import com.evtatix.wifisdk.entity.Accounts;
import com.evtatix.wifisdk.entity.ApAccount;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DocomoLogin {

    private static final String TAG = DocomoLogin.class.getSimpleName();

    String loginUrl;
    /**
     * Action attribute of the matched portal form, set by parseForm and resolved against the
     * client's last URL in login; null if no form matched.
     */
    private String loginAction = null;
    private String loginMethod = "get";
    /**
     * Values parseXml pulls from the reply XML; cleared on every parse and read by performAuth.
     * Kept apart from the form map that login passes around.
     */
    private Map<String, String> params = new HashMap<String, String>();
    /**
     * One entry per failed account attempt; never cleared, so entries from earlier login calls on
     * this instance remain.
     */
    private List<ApAccount> apAccounts = new ArrayList<ApAccount>();
    /**
     * 1-based count of the client credential last tried; not reset when login returns.
     */
    private int clientIndex = 0;
    /**
     * 1-based position of the account being tried; reset to 0 when the account loop ends without
     * success.
     */
    private int accountIndex = 0;
    /**
     * Set by fetchPortalParams: 3 when the probe reports an existing login, -3 for a null or empty
     * probe reply, 0 otherwise.
     */
    private int state = 0;
    private int accountId;
    private String userName, password;
    /**
     * ResponseCode of the latest reply, or 0 when it is missing or not an integer.
     */
    private int responseCode = 0;
    /**
     * performAuth only overwrites this when a reply has ReplyMessage, so a reply without one
     * leaves the earlier text.
     */
    private String replyMessage = "";
    /**
     * True only when the latest ResponseCode is exactly "50"; left unchanged when a reply has no
     * ResponseCode.
     */
    public boolean needsRetry = false;
    /**
     * HTTP client bound to the given network; login reads its lastUrl to resolve the form action.
     */
    HttpClient connector = null;
    private String lastResponse = null;
    /**
     * Optional; when null every cancellation check is skipped.
     */
    private AuthCancelToken cancelChecker;
    private Network network;

    public DocomoLogin(Context context) {
        this(context, null, null);
    }

    public DocomoLogin(Context context, AuthCancelToken cancelChecker, Network network) {
        connector = new HttpClient(context, network);
        this.cancelChecker = cancelChecker;
        this.network = network;
    }

    /**
     * 提交认证
     *
     * @param context
     * @param wifiName
     * @param url
     * @param params
     * @return
     */
    private int performAuth(Context context, String wifiName, String url, Map<String, String> params) {
        // Posts the filled form and returns the login verdict: -5 when the current SSID no longer
        // matches wifiName, otherwise whatever NetConnection.checkNetworkConnection reports, and
        // login counts any value above 0 as success. The parsed ResponseCode only feeds
        // responseCode and needsRetry; it does not decide the verdict.
        String strResult = connector.postForm(url, connector.toFormBody(params), 0);
        AppLog.info(TAG, "Auth Result:" + strResult);

        // 保存认证结果
        lastResponse = strResult;
        // Reset before parsing so a reply without a usable code reports 0 rather than the previous
        // attempt's code.
        responseCode = 0;
        // 提取登陆结果信息
        String replyMsg = extractAuthReply(strResult);
        if (replyMsg != null && !"".equals(replyMsg)) {
            InputStream isStream = new ByteArrayInputStream(replyMsg.getBytes());
            // parseXml refills the params field, which every check below reads.
            if (parseXml(isStream, "UTF-8") && this.params != null) {
                // 检查是否有ResponseCode
                if (this.params.containsKey("ResponseCode")) {
                    String resCode = this.params.get("ResponseCode");
                    AppLog.info(TAG, "ResponseCode:" + resCode);
                    try {
                        // A non-numeric code throws here and leaves responseCode at 0.
                        responseCode = Integer.valueOf(resCode);
                    } catch (Exception e) {
                        AppLog.info(TAG, "Docomo get response code err");
                    }
                    if ("50".equals(resCode)) {
                        needsRetry = true;
                    } else {
                        needsRetry = false;
                    }
                }
                // replyMessage
                if (this.params.containsKey("ReplyMessage")) {
                    AppLog.info(TAG, "ReplyMessage:" + this.params.get("ReplyMessage"));
                    this.replyMessage = this.params.get("ReplyMessage");
                }
                // 保存下线地址：
                if (this.params.containsKey("LogoffURL")) {
                    // Stored encoded under the key that logout reads back and decodes; each reply
                    // with a LogoffURL replaces the earlier one.
                    AppLog.info(TAG, "get LogoffURL:" + this.params.get("LogoffURL"));
                    // 将url编码后再存储
                    WiFiinPreferences.setPreferenceString(context, "DOCOMO_LOGOUT_URL",
                            CommonUtils.encode(this.params.get("LogoffURL"), false));
                }
            }
        } else {
            AppLog.info(TAG, "get log in result info err");
        }
        // Connectivity is probed only while still on the expected hotspot; otherwise -5 is
        // returned straight away.
        int statuscode = checkSsid(context, wifiName);
        if (statuscode == 1) {
            NetConnection connection = new NetConnection(cancelChecker, 10, network);
            statuscode = connection.checkNetworkConnection();
        }
        return statuscode;
    }

    /**
     * 填充用户名、密码等
     *
     * @param params
     * @return
     */
    private int fillCredentials(Map<String, String> params, String userName, String pwd) {
        // Writes the credential into the shared form map in place, but only into user and password
        // inputs the form already has; since login reuses the map, each call overwrites the
        // previous credential. career, x and y are set every time, x and y each a random integer
        // from 1 to 10 (nextInt(10) gives 0 to 9, plus 1). Always returns 1.
        if (params.containsKey("user")) {
            params.put("user", userName);
        }
        if (params.containsKey("password")) {
            params.put("password", pwd);
        }

        Random ran = new Random();
        ran.setSeed(System.currentTimeMillis());
        String xValue = String.valueOf(ran.nextInt(10) + 1);
        String yValue = String.valueOf(ran.nextInt(10) + 1);

        params.put("career", "");
        params.put("x", xValue);
        params.put("y", yValue);

        return 1;
    }

    /**
     * 取得登陆所需的参数
     *
     * @param caller
     * @param wifiName
     * @return
     */
    private Map<String, String> fetchPortalParams(Context caller, String wifiName) {
        // Returns the portal form's inputs or null, and records the reason in state. A probe reply
        // of {"result":"success"} in any letter case gives null with state 3, and a null or empty
        // reply gives null with state -3. A page with a matching form gives its inputs with state
        // 0; without one the page goes to the browser and null is returned with state 0.
        Map<String, String> params = null;
        state = 0;
        // 访问检测网址，取得页面入口
        String strResult = connector.getPage(System.getProperty("wifisdk.probe", "http://ping.portal-check.example") + "/ping/check.html", 0);
        if (strResult != null && strResult.length() > 0) {
            // check result
            if (strResult.equalsIgnoreCase("{\"result\":\"success\"}")) {
                AppLog.info(TAG, "Already loginned!~");
                state = 3;
            } else {
                // 解析出登陆所需的参数信息
                Map<String, String> args = new HashMap<String, String>();
                // 提取页面中所需的登陆参数
                args = parseForm(strResult, "");
                // parseForm also set loginAction, which login later resolves into the POST URL.
                if (args != null && args.size() > 0) {
                    AppLog.info(TAG, "get params from portal:" + args.toString());
                    params = args;
                } else {
                    CommonUtils.openBrowser(caller, strResult, wifiName, "browser");
                }
            }
        } else {
            state = -3;
        }
        return params;
    }

    /**
     * 执行登陆
     *
     * @param context
     * @param portal
     * @param wifiName
     * @param accounts
     * @param aClients
     * @param oneTimes
     * @return
     */
    public int login(Context context, int portal, String wifiName, List<Accounts> accounts,
                     List<ClientAccount> aClients, boolean oneTimes) {
        // 取消验证
        if (cancelChecker != null && cancelChecker.isCancelled()) {
            // -9 means cancelled; the token is checked again after the form is fetched and before
            // every credential attempt.
            Log.e(TAG, "认证被取消1");
            return -9;
        }
        // 取得登陆所需的参数
        Map<String, String> params = fetchPortalParams(context, wifiName);
        // No form: state 3 returns 3 if the SSID still matches and -5 if not, state -3 refetches
        // once and returns the second state if that also yields no form, and state 0 is returned
        // as is.
        if (params == null || params.size() <= 0) {
            if (state == 3) {
                AppLog.info(TAG, "Already logined");
                int checkResult = checkSsid(context, wifiName);
                return (checkResult == 1) ? state : checkResult;
            } else if (state == -3) {
                params = fetchPortalParams(context, wifiName);
                if (params == null || params.size() <= 0) {
                    return state;
                }
            } else {
                return state;
            }
        }
        // 取消验证
        if (cancelChecker != null && cancelChecker.isCancelled()) {
            Log.e(TAG, "认证被取消2");
            return -9;
        }

        // 提交登录请求并检查返回信息.
        int loginResult = 0;
        // 处理登录页中的Action
        String url = UrlBuilder.resolveUrl(loginAction, connector.lastUrl);
        // 账号认证方式
        if (accounts != null && accounts.size() > 0) {
            // Accounts win over clients, which are tried only when accounts is null or empty. The
            // 30-second budget is checked after each attempt, so the first account is always tried
            // and an attempt already started is finished.
            long begin = System.currentTimeMillis();
            accountIndex = 0;
            for (Accounts account : accounts) {
                // 取消验证post
                if (cancelChecker != null && cancelChecker.isCancelled()) {
                    Log.e(TAG, "认证被取消3");
                    return -9;
                }
                userName = account.getAccount();
                password = account.getPassword();
                accountId = account.getId();
                accountIndex++;
                // 填充登陆所需的用户名和密码等信息
                fillCredentials(params, userName, password);
                // Same params map every round; fillCredentials has just replaced the previous
                // credential in it.
                loginResult = performAuth(context, wifiName, url, params);
                // 登录认证成功后的后续检查
                if (loginResult > 0) {
                    // On success userName, password, accountId and accountIndex keep the winning
                    // account's values for the getters.
                    return loginResult;
                }
                // 全量账号的信息
                ApAccount apAccount = new ApAccount();
                apAccount.setAccount(userName);
                apAccount.setAccountId(accountId);
                apAccount.setPassword(password);
                // Stored as text; "0" means the reply had no readable code.
                apAccount.setError(responseCode + "");
                apAccount.setMsg(replyMessage);
                apAccounts.add(apAccount);
                long now = System.currentTimeMillis();
                if ((now - begin) > 1000 * 30) {
                    break;
                }
            }
            // Reached only when no account succeeded.
            userName = "";
            password = "";
            accountId = 0;
            accountIndex = 0;
        } else if (aClients != null && aClients.size() > 0) {
            // 客户记账认证方式
            clientIndex = 0;
            // Clients are walked by the 1-based clientIndex until the list ends, 30 seconds have
            // passed after an attempt, or one attempt is made with oneTimes set. Failures are not
            // recorded, and clientIndex is kept. Example: three clients all failing quickly with
            // oneTimes false gives clientIndex 1, 2, 3, and the size check ends the loop at 3.
            long begin = System.currentTimeMillis();
            while (true) {
                if (cancelChecker != null && cancelChecker.isCancelled()) {
                    Log.e(TAG, "认证被取消4");
                    return -9;
                }
                clientIndex++;
                ClientAccount client = null;
                if (clientIndex - 1 < aClients.size()) {
                    client = aClients.get(clientIndex - 1);
                }
                // An out-of-range index or a null element in the list ends the loop.
                if (client == null) {
                    break;
                }
                userName = client.getAccount();
                password = client.getPassword();
                accountId = client.getId();
                // 填充登陆所需的用户名和密码等信息
                fillCredentials(params, userName, password);
                loginResult = performAuth(context, wifiName, url, params);
                // 登录认证成功后的后续检查
                if (loginResult > 0) {
                    return loginResult;
                }
                // 检查下个账号是否存在&耗尽30S机会
                if (aClients.size() <= (clientIndex) || (System.currentTimeMillis() - begin) > 1000 * 30
                        || oneTimes) {
                    break;
                }
            }
        }
        // 0 when neither list has entries, else the last attempt's verdict, which is at most 0.
        return loginResult;
    }

    /**
     * 检查热点是否正确
     *
     * @param caller
     * @param hotSsid
     * @return
     */
    public int checkSsid(Context caller, String hotSsid) {
        // Returns 1 when the current SSID equals hotSsid ignoring case, else -5; a null hotSsid
        // always gives -5.
        String wifiName = null;
        if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            wifiName = WifiConnector.getCurrentSsid(caller);
        } else {
            wifiName = WifiConnector.getCurrentSsid(caller);
        }
        // 检查热点是否匹配
        if (hotSsid != null && hotSsid.equalsIgnoreCase(wifiName)) {
            return 1;
        } else {
            Log.i(TAG, "Wrong hot name :" + wifiName);
            return -5; // 表示热点不对
        }
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    /**
     * 获取登陆结果信息
     *
     * @param content
     * @return
     */
    public String extractAuthReply(String content) {
        // Splits on the comment opener and returns the text before "-->" in the first piece that
        // mentions AuthenticationReply and has text after that closing marker. Example:
        // "<p>x<!--<AuthenticationReply>..</AuthenticationReply>-->\n</p>" splits into "<p>x" and
        // the rest, and the second piece yields everything up to "-->". Returns null when no piece
        // qualifies; content must not be null.
        String[] cArray = content.split("<!--");
        for (String c : cArray) {
            int index = c.indexOf("-->");
            if (index < 0) {
                continue;
            }
            // A comment that ends exactly at the end of content is skipped, since at least one
            // character must follow the closing marker.
            if (index + "-->".length() < c.length() && c.contains("AuthenticationReply")) {
                return c.substring(0, index);
            }
        }
        return null;
    }

    /**
     * 解析信息
     *
     * @param response
     * @param formName
     * @return
     */
    public Map<String, String> parseForm(String response, String formName) {
        // Takes the first form whose name attribute equals formName ignoring case and that has
        // input elements, and stores its action and method in the fields. Returns a map of each
        // named input's value; unnamed inputs are skipped and a repeated name keeps the last
        // value. Returns null when nothing matches.
        AppLog.debug(TAG, "========1==========");
        Document doc = Jsoup.parse(response);
        AppLog.debug(TAG, "========2==========");
        Elements forms = doc.select("form");
        AppLog.debug(TAG, "========3==========" + forms.size());
        Map<String, String> params = null;
        if (forms != null && forms.size() > 0) {
            AppLog.debug(TAG, "========4==========");
            for (Element form : forms) {
                AppLog.debug(TAG, "========5==========");
                if (form.attr("name").equalsIgnoreCase(formName)) {
                    loginAction = form.attr("action");
                    loginMethod = form.attr("method");
                    AppLog.info(TAG, "action=" + loginAction + "    method=" + loginMethod);

                    Elements inputs = form.select("input");
                    if (inputs != null && inputs.size() > 0) {
                        params = new HashMap<String, String>();
                        for (Element input : inputs) {
                            String name = input.attr("name");
                            String value = input.attr("value");
                            if (name == null || name.length() <= 0) {
                                continue;
                            }
                            AppLog.debug(TAG, "name=" + name + " value=" + value);
                            // For a form named staticlogin these three inputs are left out of the
                            // map.
                            if (formName.equalsIgnoreCase("staticlogin")
                                    && (name.equals("sloginvalidate")
                                    || name.equals("sloginhiddenvalidate")
                                    || name.equals("staticsaveuserinfo"))) {
                                continue;
                            }
                            params.put(name, value);
                        }
                        return params;
                    }
                }
            }
        } else if (forms != null && response.contains("<form")) {
            // Fallback when jsoup selects no form although the raw text contains "<form": the text
            // from the first "<form" through the first "</form>" is parsed again on its own, and
            // unlike the main path no inputs are excluded.
            String formContent = response.substring(response.indexOf("<form"),
                    response.indexOf("</form>") + "</form>".length());
            AppLog.debug(TAG, "============6==============");
            forms = Jsoup.parse(formContent).select("form");
            if (formName.equalsIgnoreCase(forms.attr("name"))) {
                AppLog.debug(TAG, "=========8=================");
                loginAction = forms.attr("action");
                loginMethod = forms.attr("method");
                Elements inputs = forms.select("input");
                if (inputs != null && inputs.size() > 0) {
                    params = new HashMap<String, String>();
                    for (Element input : inputs) {
                        String name = input.attr("name");
                        String value = input.attr("value");
                        if (name == null || name.length() <= 0) {
                            continue;
                        }
                        params.put(name, value);
                    }
                    return params;
                }
            }
        }
        return null;
    }

    /**
     * DOCOMO 下线方法
     *
     * @param context
     * @return
     */
    public boolean logout(Context context) {
        // Requests the logoff URL that performAuth stored encoded, or a fixed page when the
        // decoded value does not start with http. Returns true whenever the GET yields a non-null
        // body, whatever it says; the stored URL is kept.
        AppLog.info(TAG, "=========docomo logout==============");
        boolean result = false;
        String logoutBase64 = WiFiinPreferences.getPreferenceString(context,
                "DOCOMO_LOGOUT_URL");
        // 反解码后直接请求
        String logoutUrl = CommonUtils.decode(logoutBase64, false);
        AppLog.info(TAG, "get logout url from local:" + logoutUrl);
        if (logoutUrl != null && logoutUrl.startsWith("http")) {
            lastResponse = connector.getPage(logoutUrl, 0);
            if (lastResponse != null) {
                AppLog.info(TAG, "logout response:" + lastResponse);
                result = true;
            }
        } else {
            lastResponse = connector.getPage("https://wlan.m-zone.jp/wlan/portal.jsp?mode=deactivate",
                    0);
            if (lastResponse != null) {
                AppLog.info(TAG, "logout response:" + lastResponse);
                result = true;
            }
        }
        return result;
    }

    /**
     * 解析XML
     *
     * @param isStream XML文件
     * @param charset  字符编码
     * @return
     */
    public boolean parseXml(InputStream isStream, String charset) {
        // Clears the params field, then copies the text of MessageType, ResponseCode,
        // ReplyMessage, LogoffURL, StatusURL and MaxSessionTime elements at any depth into it; a
        // repeated element keeps its last text. Returns false on any exception, and params may
        // then hold what was read before the error.
        boolean result = false;
        params.clear();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(isStream, charset);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                AppLog.info(TAG, "nodename:" + nodeName);
                switch (eventType) {
                    // 开始元素事件
                    case XmlPullParser.START_TAG:
                        if ("Redirect".equals(nodeName)) {
                        } else if ("MessageType".equals(nodeName)) {
                            // nextText leaves the parser on the end tag, so the next() at the
                            // bottom of the loop moves past it.
                            params.put("MessageType", parser.nextText());
                        } else if ("ResponseCode".equals(nodeName)) {
                            params.put("ResponseCode", parser.nextText());
                        } else if ("ReplyMessage".equals(nodeName)) {
                            params.put("ReplyMessage", parser.nextText());
                        } else if ("LogoffURL".equals(nodeName)) {
                            params.put("LogoffURL", parser.nextText());
                        } else if ("StatusURL".equals(nodeName)) {
                            params.put("StatusURL", parser.nextText());
                        } else if ("MaxSessionTime".equals(nodeName)) {
                            params.put("MaxSessionTime", parser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("Redirect".equals(nodeName)) {
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            result = true;
            AppLog.info(TAG, "解析到的：" + params.toString());
            if (params.containsKey("LogoffURL")) {
                AppLog.info(TAG, "下线地址：" + params.get("LogoffURL"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            result = false;
        }
        return result;
    }

    /**
     * 1-based index of the last client tried, or 0 before any client login.
     */
    public int getClientIndex() {
        return clientIndex;
    }

    /**
     * Nonzero only after an account succeeded, giving that account's 1-based position.
     */
    public int getAccountIndex() {
        return accountIndex;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ApAccount> getApAccounts() {
        return apAccounts;
    }

    /**
     * Id of the successful account, of the last client tried, or 0 after a failed account run.
     */
    public int getAccountId() {
        return accountId;
    }

    public String getLastResponse() {
        return lastResponse;
    }

}
