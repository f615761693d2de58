/*
 * Runs a hidden login flow for a captive portal inside a WebView. login() checks its inputs, marks
 * the view active, then queues a bundled local page and an optional timeout on a main-looper
 * handler. When that page finishes loading, the portal's login script is filled with card, portal
 * and network values and run. The page reports back by navigating to custom-scheme URLs, which the
 * client intercepts to return the local IP, follow a redirect and return its location, or report
 * success or failure. Outcomes go through finish or onLoginSuccess, which notify the listener and
 * call reset; reset clears the active flag, so late callbacks, messages and redirect results are
 * dropped.
 */
package com.sysaren.linkme.lib.biswifi.third.redirect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.card.CardDetail;
import com.sysaren.linkme.lib.biswifi.module.portal.PortalInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Its only constructor takes a ConnectCallback, so it cannot be inflated from layout XML.
 */
@SuppressLint("ViewConstructor")
class PortalWebView extends WebView {
    private Context appContext;
    private RedirectFollower redirectRequest;
    private Handler handler;
    private ConnectCallback listener;

    /**
     * True from a valid login() until the next reset; the asynchronous entry points check it
     * through isInactive before acting.
     */
    private boolean active;

    /**
     * Handler message codes: MSG_LOAD_URL carries the URL in obj, and MSG_LOGIN_TIME_OUT is sent
     * with a delay by login().
     */
    private static final int MSG_LOAD_URL = 1;
    private static final int MSG_LOGIN_TIME_OUT = 2;

    private WItem wifiItem;
    private CardDetail cardDetail;
    private PortalInfo portalInfo;

    /**
     * Replaced on each login so a failure message only carries console lines from the current
     * attempt.
     */
    private ConsoleLog consoleLog;

    @SuppressLint("JavascriptInterface")
    public PortalWebView(Context context, ConnectCallback listener) {
        super(context);

        appContext = context.getApplicationContext();
        this.listener = listener;

        // Bound to the main looper so loadUrl runs on the WebView's UI thread whatever thread
        // posted the message.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // reset removes pending messages, and this check also drops any that are still
                // delivered afterwards, so a timeout cannot report failure after the attempt has
                // ended.
                if (isInactive()) {
                    RedirectLog.log(LogTag, "handle message ignore.");
                } else if (msg.what == MSG_LOAD_URL) {
                    loadUrl((String) msg.obj);
                } else if (msg.what == MSG_LOGIN_TIME_OUT) {
                    RedirectLog.log(LogTag, "login timeout.");
                    finish(1004, "login timeout");
                }
            }
        };

        initSettings();
        initClients();
        consoleLog = new ConsoleLog();
    }

    private class PortalViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) { // 重写页面跳转时调用
            RedirectLog.log(LogTag, "shouldOverrideUrlLoading url:" + url);
            try {
                if (isInactive()) {
                    RedirectLog.log(LogTag, "shouldOverrideUrlLoading ignore");
                    // While inactive, every navigation is swallowed, so the page cannot move on
                    // after the attempt ended.
                    return true;
                }

                UrlParser urlParser = new UrlParser(url);
                if (urlParser.isWifiScheme()) {
                    if (urlParser.isGetUipFn()) { // 获取uip
                        // The IP is not returned here; it is delivered later by posting a
                        // javascript: URL that calls the page's callback.
                        executeJsWithLocalIp(urlParser.getCallback());
                        return true;
                    } else if (urlParser.isGetRedirectUrlFn()) { // 请求重定向地址
                        handleRedirect(urlParser.getCallback(), urlParser.getParam());
                        return true;
                    }
                } else if (urlParser.isCallScheme()) { // 接口调用
                    if (urlParser.isLoginSuccessPath()) { // 登录成功
                        RedirectLog.log(LogTag, "login success.");
                        onLoginSuccess();
                        return true;
                    } else if (urlParser.isLoginFailPath()) { // 登录失败
                        RedirectLog.log(LogTag, "login fail.");
                        if (consoleLog != null) {
                            // The collected console output is appended to the failure text as
                            // diagnostic context.
                            finish(1003, "login fail, console:" + consoleLog.getLog());
                        } else {
                            finish(1003, "login fail");
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
                RedirectLog.logError(LogTag, "shouldOverrideUrlLoading", e);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) { // 拦截请求时调用
            // The super result is discarded and null is returned, so every request is loaded by
            // the WebView as usual.
            super.shouldInterceptRequest(view, url);
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) { // 页面开始加载时调用
            RedirectLog.log(LogTag, "onPageStarted url:" + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) { // 页面加载完成时调用
            RedirectLog.log(LogTag, "onPageFinished url:" + url);
            super.onPageFinished(view, url);
            try {
                if (isInactive()) {
                    RedirectLog.log(LogTag, "onPageFinished ignore");
                    return;
                }
                // Matches the bundled page loaded by login(); the name follows the file path, so
                // its index is always above zero. The script is injected only there, not into
                // portal pages.
                if (url.indexOf("PAWFIndex") > 0) {
                    injectLoginScript();
                }
            } catch (Exception e) {
                RedirectLog.logError(LogTag, "onPageFinished exception", e);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { // 接收SSL错误时调用
            RedirectLog.log(LogTag, "onReceivedSslError error:" + (error != null ? error.toString() : ""));
            // 交由系统默认处理，不加载证书有问题的页面
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { // 接收错误时调用
            // Load errors are only logged and do not end the attempt; the login timeout, if one
            // was given, ends it.
            RedirectLog.log(LogTag, "onReceivedError errorCode:" + errorCode + ", description:" + description + ", failingUrl:" + failingUrl);
        }
    }

    private class PortalChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) { // 收到新进度时调用
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) { // 当Javascript使用alert时触发
            RedirectLog.log(LogTag, "onJsAlert url:" + url + ", message:" + message);
            // Returning true after confirming answers the dialog without showing it, so page
            // scripts never wait on a user.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) { // 当Javascript使用confirm时触发
            RedirectLog.log(LogTag, "onJsConfirm url:" + url + ", message:" + message);
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) { // 当Javascript使用prompt时触发
            RedirectLog.log(LogTag, "onJsPrompt url:" + url + ", message:" + message);
            result.confirm();
            return true;
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceId) { // 记录控制台输出信息
            // Same handling as the ConsoleMessage overload below: log, store in ConsoleLog, and
            // fail with code 1003 when the message looks like an uncaught script error.
            RedirectLog.log(LogTag, "onConsoleMessage.1 message:" + message + ", line:" + lineNumber);
            if (isInactive()) {
                RedirectLog.log(LogTag, "onConsoleMessage.1 ignore");
                return;
            }

            if (consoleLog != null) {
                try {
                    consoleLog.addMessage(message);
                } catch (LoginException e) {
                    finish(1003, "login fail, console:" + consoleLog.getLog());
                }
            }
            super.onConsoleMessage(message, lineNumber, sourceId);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) { // 记录控制台输出信息
            if (consoleMessage != null) {
                RedirectLog.log(LogTag, "onConsoleMessage.2 message:" + consoleMessage.message() + ", line:" + consoleMessage.lineNumber());
                if (isInactive()) {
                    RedirectLog.log(LogTag, "onConsoleMessage.2 ignore");
                    return true;
                }

                if (consoleLog != null) {
                    try {
                        consoleLog.addMessage(consoleMessage.message());
                    } catch (LoginException e) {
                        finish(1003, "login fail, console:" + consoleLog.getLog());
                    }
                    // Returning true marks the message as handled; the super call is reached only
                    // for a null message or a missing ConsoleLog.
                    return true;
                }
            }
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Notifies the listener before reset, which stops the redirect and removes queued loads and
     * the timeout. Codes used: 1001 bad input, 1002 IP or redirect problem, 1003 login failure,
     * 1004 timeout.
     */
    private void finish(int code, String message) {
        if (listener != null) {
            listener.onFailure(code, message);
        }
        reset();
    }

    /**
     * Loads go through the handler so they run on the main thread and can be cancelled in bulk by
     * reset.
     */
    private void postLoadUrl(String url) {
        Message message = new Message();
        message.what = MSG_LOAD_URL;
        message.obj = url;
        handler.sendMessage(message);
    }

    private void executeJsMethod(String fnName, String param) {
        RedirectLog.log(LogTag, "execute js method:" + fnName + ", param:" + param);
        String js = "javascript:" + fnName + "(" + "\"" + jsEscape(String.valueOf(param)) +"\")";
        postLoadUrl(js);
    }

    private static String jsEscape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private boolean isUniversalWifi(WItem wifiItem) {
        // Only WifiType.Universal networks can be logged in here.
        return wifiItem != null && wifiItem.wifiType == WifiType.Universal;
    }

    private boolean isValidLoginInput(WItem wifiItem, CardDetail cardDetail, PortalInfo portalInfo) {
        return isUniversalWifi(wifiItem) && isCardValid(cardDetail) && isPortalValid(portalInfo);
    }

    private boolean isCardValid(CardDetail cardDetail) {
        return cardDetail != null;
    }

    private boolean isPortalValid(PortalInfo portalInfo) {
        // loginJs must be non-empty; other PortalInfo fields such as authUrl may be null and are
        // replaced by an empty string during injection.
        return portalInfo != null && portalInfo.loginJs != null && portalInfo.loginJs.length() > 0;
    }

    boolean isInactive() {
        return !active;
    }

    private void executeJs(String js) {
        // 脚本中含有卡密等信息，不输出内容
        RedirectLog.log(LogTag, "execute js");
        // The script is sent as a single javascript: URL, and the braces group its statements into
        // one block.
        js = "javascript: {" + js + "};";
        postLoadUrl(js);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true); // 是否支持javascript
        settings.setUseWideViewPort(false);  // 不使用大视图模式
        settings.setLoadWithOverviewMode(true);  // 以概览模式加载页面
        settings.setBuiltInZoomControls(true);  // 是否使用缩放
        settings.setDisplayZoomControls(false);  // 是否隐藏原生的缩放控件
        settings.setAppCacheEnabled(true); // 开启应用程序缓存
        settings.setDatabaseEnabled(true); // 开启数据库缓存
        settings.setDomStorageEnabled(true); // 开启DOM存储API功能
        settings.setCacheMode(WebSettings.LOAD_DEFAULT); // 默认缓存模式
        settings.setAllowFileAccess(true); // 设置可以访问文件

        // setAllowUniversalAccessFromFileURLs exists only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(true);
        }
        settings.setSavePassword(false);  // 关闭密码保存提醒功能

        // 添加自定义的userAgent标识
        String userAgent = settings.getUserAgentString();
        // Appends a fixed token to the default agent, so every request from this view carries it.
        settings.setUserAgentString(userAgent + " pinganwificonnect");
    }

    private void initClients() {
        setWebViewClient(new PortalViewClient());
        setWebChromeClient(new PortalChromeClient());
    }

    /**
     * Leaves wifiItem, cardDetail and portalInfo in place and does not destroy the view, so
     * login() can be called again afterwards.
     */
    private void reset() {
        active = false;
        if (redirectRequest != null) {
            redirectRequest.stop();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private static final String LogTag = "UAWebView";

    /**
     * The timeout is in milliseconds, as sendEmptyMessageDelayed expects; zero or a negative value
     * sets no timeout. Invalid input fails with 1001 without changing active.
     */
    public void login(WItem wifiItem, CardDetail cardDetail, PortalInfo portalInfo, int timeout) {
        if (!isValidLoginInput(wifiItem, cardDetail, portalInfo)) {
            finish(1001, "login input invalid.");
            return;
        }
        RedirectLog.log(LogTag, "login ssid:" + wifiItem.ssid + ", bssid:" + wifiItem.bssid
                + ", openId:" + cardDetail.getOpenId()
                + ", connType:" + portalInfo.connType + ", timeout:" + timeout);

        active = true;
        consoleLog = new ConsoleLog();
        // Fields are set before the page load is queued because injectLoginScript reads them once
        // that page finishes.
        this.wifiItem  = wifiItem;
        this.cardDetail = cardDetail;
        this.portalInfo = portalInfo;
        // The file name here is the one onPageFinished looks for before injecting the login
        // script.
        postLoadUrl("file:///android_asset/PAWFIndex.html");
        if (timeout > 0) {
            handler.sendEmptyMessageDelayed(MSG_LOGIN_TIME_OUT, timeout);
        }
    }

    /**
     * First rewrites each "success: function(data) {" head so the handler logs the JSON result to
     * the console, where ConsoleLog collects it; the original body follows the inserted try block.
     */
    private void injectLoginScript() {
        String js = portalInfo.loginJs;

        // 成功回调中增加控制台输出信息
        String successJs = "success: function(data) {try {if(data) {console.log(JSON.stringify(data));}} catch (e) {console.log('inject error');};";
        js = js.replaceAll("success:\\s*function\\(data\\)\\s*\\{", successJs);

        // 登录js的参数替换，替换值按字面处理
        js = js.replaceAll("\\{openid\\}", Matcher.quoteReplacement(jsEscape(orEmpty(cardDetail.getOpenId()))))
                .replaceAll("\\{openKey\\}", Matcher.quoteReplacement(jsEscape(orEmpty(cardDetail.getOpenKey()))))
                .replaceAll("\\{areaCode\\}", Matcher.quoteReplacement(jsEscape(orEmpty(cardDetail.getAreaCode()))))
                .replaceAll("\\{authUrl\\}", Matcher.quoteReplacement(jsEscape(orEmpty(portalInfo.authUrl))))
                .replaceAll("\\{ip\\}", Matcher.quoteReplacement(jsEscape(orEmpty(getLocalIp()))))
                .replaceAll("\\{ssid\\}", Matcher.quoteReplacement(jsEscape(orEmpty(wifiItem.ssid))))
                .replaceAll("\\{cardNum\\}", Matcher.quoteReplacement(jsEscape(orEmpty(cardDetail.getCardNum()))))
                .replaceAll("\\{cardPwd\\}", Matcher.quoteReplacement(jsEscape(orEmpty(cardDetail.getCardPwd()))));

        executeJs(js);
    }

    private String orEmpty(String value) {
        return value != null ? value : "";
    }

    private String getLocalIp() {
        String localIp = "";
        WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                int ipAddress = wifiInfo.getIpAddress();
                localIp = formatIp(ipAddress);
            }
        }
        return localIp;
    }

    private void executeJsWithLocalIp(String callback) {
        try {
            String ip = getLocalIp();
            RedirectLog.log(LogTag, "get ip address:" + ip);
            // An empty IP ends the attempt with 1002 instead of calling the page back.
            if (ip.length() > 0) {
                executeJsAfterIp(callback, ip);
            } else {
                finish(1002, "get ip address empty");
            }
        } catch (Exception e) {
            RedirectLog.logError(LogTag, "get ip address exception", e);
            finish(1002, "get ip address exception");
        }
    }

    /**
     * Decodes the percent-encoded target before following it; for example "a%20b+c" becomes "a b
     * c", because URLDecoder also turns plus into a space.
     */
    private void handleRedirect(final String callback, String param) {
        String url;
        try {
            url = URLDecoder.decode(param, "UTF-8");
        }catch (UnsupportedEncodingException e) {
            RedirectLog.logError(LogTag, "redirect exception", e);
            finish(1002, "decode url exception");
            return;
        }

        if (url == null || url.length() == 0){
            finish(1002, "decode url empty");
            return;
        }

        // A new follower is created on each request, and the field keeps only the latest one, so
        // reset stops that one.
        redirectRequest = new RedirectFollower(appContext);
        RedirectLog.log(LogTag, "redirect do, url:" + url);
        redirectRequest.start(url, new RedirectFollower.RedirectCallback() {
            @Override
            public void onSuccess(String location) {
                RedirectLog.log(LogTag, "redirect success, location:" + location);
                // Results that arrive after reset are ignored, so a finished attempt is neither
                // revived nor reported twice.
                if (isInactive()) {
                    RedirectLog.log(LogTag, "redirect success ignore.");
                    return;
                }
                executeJsAfterRedirect(callback, location);
            }
            @Override
            public void onFailure(int code, String message) {
                RedirectLog.log(LogTag, "redirect fail, code:" + code + ", message:" + message);
                if (isInactive()) {
                    RedirectLog.log(LogTag, "redirect fail ignore.");
                    return;
                }
                finish(1002, "code:" + code + ", message:" + message);
            }
        });
    }

    /**
     * The int holds the address with the lowest byte first. For example, 0x0500A8C0 gives
     * 192.168.0.5. Masking after each shift also drops sign extension when the top byte is 128 or
     * more.
     */
    private static String formatIp(int ipAddress) { // 将整型ip格式化为点分字符串
        return (ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "."
                + ((ipAddress >> 16) & 0xff) + "." + (ipAddress >> 24 & 0xff);
    }

    private void executeJsAfterIp(String fnName, String ip) {
        RedirectLog.log(LogTag, "execute js after get ip address ok");
        executeJsMethod(fnName, ip);
    }

    private void executeJsAfterRedirect(String fnName, String location) {
        RedirectLog.log(LogTag, "execute js after redirect ok");
        executeJsMethod(fnName, location);
    }

    /**
     * Calls reset before destroy so no queued load reaches the destroyed view; the view cannot be
     * used again afterwards.
     */
    public void release() {
        reset();
        destroy(); // 销毁WebView
    }

    /**
     * Unlike release, keeps the WebView alive so login can be called again.
     */
    public void cancel() {
        reset();
    }

    /**
     * Reports success first, then reset cancels the pending timeout so it cannot also report a
     * failure.
     */
    private void onLoginSuccess() {
        if (listener != null) {
            listener.onSuccess();
        }
        reset();
    }

    /**
     * Collects console messages for one login attempt and flags uncaught script errors.
     */
    private class ConsoleLog {
        private List<String> messages = new ArrayList<>();

        ConsoleLog() {
        }

        /**
         * Joins the messages with newlines and no trailing newline; an empty list gives "".
         */
        String getLog() {
            String log = "";
            if (messages != null) {
                StringBuilder ss = new StringBuilder();
                for (int i = 0; i < messages.size(); i++) {
                    ss.append(messages.get(i));
                    if (i < messages.size() - 1) {
                        ss.append("\n");
                    }
                }
                log = ss.toString();
            }
            return log;
        }

        /**
         * Skips null or empty messages and only exact repeats of the previous message, so A, B, A
         * keeps all three. The message is stored before the throw so getLog includes the error
         * line.
         */
        synchronized void addMessage(String message) throws LoginException {
            if (message == null || message.length() <= 0 || messages == null) {
                return;
            }
            if (messages.size() > 0) {
                String last = messages.get(messages.size() - 1);
                if (last.equals(message)) {
                    return;
                }
            }
            messages.add(message);
            if (isUncaughtError(message)) {
                throw new LoginException(message);
            }
        }

        boolean isUncaughtError(String message) {
            boolean hit = false;
            try {
                // Matches text that starts with "Uncaught", has Error or Exception later, and has
                // at least one character after it, in any case. For example, "Uncaught TypeError:
                // x is undefined" matches, but "Uncaught Error" alone does not. The dot does not
                // cross line breaks, so the match must fall on the first line.
                final String Regex = "^Uncaught.+(Error|Exception).+$";
                Pattern p = Pattern.compile(Regex, Pattern.CASE_INSENSITIVE);
                hit = p.matcher(message).find();
            } catch (Exception e) {
                RedirectLog.logError(LogTag, "match uncaught exception", e);
            }
            return hit;
        }
    }

    /**
     * Checked exception that lets addMessage signal a login failure to the console callbacks,
     * which turn it into finish with code 1003.
     */
    private class LoginException extends Exception {
        LoginException(String message) {
            super(message);
        }
    }
}
