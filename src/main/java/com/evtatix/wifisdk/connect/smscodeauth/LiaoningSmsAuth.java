/*
 * Drives a portal's phone-and-SMS login through a chain of page scrapes and form posts. connect
 * walks from the quick-login button on the supplied page to a register page and then into its
 * iframe. It saves the iframe's contextType in preferences and the caller's url in baseUrl.
 * connectWithAuth needs connect to return 1, then stores the resolved /loginServlet.do address in
 * preferences and posts the phone to /sendMsgPwd.do. connectWithFlag reads both stored values
 * back, posts phone, code and contextType, and so can only succeed after connectWithAuth has
 * stored the login address.
 */
package com.evtatix.wifisdk.connect.smscodeauth;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

/**
 * 辽宁短信认证逻辑：<br>
 * 1，发送请求<br>
 * 2，提取登录页面需要传的参数<br>
 * 3，短信登录参数<br>
 */
public class LiaoningSmsAuth extends SmsCodeAuthenticatorBase {
    private static final String TAG = LiaoningSmsAuth.class.getSimpleName();
    /**
     * Preference keys written by connect and connectWithAuth and read back by connectWithFlag; the
     * same constant is used on both sides, so the stored values meet.
     */
    private static final String loginUrlKey = "iliaoning_loginurl";
    private static final String paramTypeKey = "iliaoing_param_type";

    private HttpClient httpClient;
    private String portalPage = null;
    /**
     * Set to the caller's url only when connect succeeds; the .do endpoints in connectWithAuth
     * resolve against it.
     */
    private String baseUrl = null;
    private Network network;

    public LiaoningSmsAuth(Context appContext) {
        this(appContext, null);
    }

    public LiaoningSmsAuth(Context appContext, Network network) {
        super(network);
        httpClient = new HttpClient(appContext, network);
        this.network = network;
    }

    /**
     * Follows the portal from the quick-login button to the register page and then to the iframe
     * inside it. It returns 1 only when the iframe page loads index.js, and connectWithAuth stops
     * on any other value. On success it keeps the original page and url, and later endpoints
     * resolve against that url.
     */
    @Override
    public int connect(Context context, String page, String url) {
        int authState;
        // Reads the onclick attribute of div elements whose class is login_g_btn_reg; only the
        // first match is used, and no match gives 2023.
        List<String> tagValues = UrlBuilder.getTagAttributes(page, "div",
                "class=\"login_g_btn_reg\"", "onclick");
        AppLog.info(TAG, "urls:" + tagValues);
        String qkLoginUrl = "";
        if (tagValues != null && tagValues.size() != 0) {
            //因为出现过获取到的地址带&#39;的情况，加了一次过滤，尽量保证解析的正确性。
            qkLoginUrl = tagValues.get(0);
        }
        if (TextUtils.isEmpty(qkLoginUrl)) {
            setUnknownPage(page);
            authState = 2023;
            return authState;
        }
        // The onclick value can wrap the address in &#39; entities. They are removed before href=
        // is looked for.
        qkLoginUrl = qkLoginUrl.replaceAll("&#39;", "");
        AppLog.info(TAG, "nextUrl:" + qkLoginUrl);
        // Keeps only the text after href=, and only when href= is not at the very start; for
        // example location.href=/quick?x=1 becomes /quick?x=1, while a value beginning with href=
        // stays whole.
        if (qkLoginUrl.contains("href=")) {
            int hp = qkLoginUrl.indexOf("href=");
            if (hp > 0) {
                qkLoginUrl = qkLoginUrl.substring(hp + "href=".length());
            }
        }
        // The button's address is resolved against the caller's url.
        String quickLoginBtnUrl = UrlBuilder.resolveUrl(qkLoginUrl, url);

        String quickLoginBtnRep = httpClient.getPage(quickLoginBtnUrl, 0);
        AppLog.info(TAG, "quickLoginBtnRep:" + quickLoginBtnRep);
        if (TextUtils.isEmpty(quickLoginBtnRep)) {
            setUnknownPage(page);
            authState = 2023;
            return authState;
        }
        //获取标志字段resourceID，根据resourceID来构造注册页面的链接
        Map<String, Object> param = new HashMap<String, Object>();
        // The key is seeded with an empty string before CmccFreeSmsAuth.extractPageVars fills the
        // map from the page.
        param.put("resourceID", "");
        CmccFreeSmsAuth.extractPageVars(param, quickLoginBtnRep);

        String resourceID = (String) param.get("resourceID");
        if (resourceID == null) {
            resourceID = "";
        }
        // With an empty resourceID the path becomes
        // "/iLN/CustomerChannel//mobile/register/index.jsp". It is resolved against
        // httpClient.lastUrl, not against this method's url.
        String registerUrl = "/iLN/CustomerChannel/" + resourceID + "/mobile/register/index.jsp";
        registerUrl = UrlBuilder.resolveUrl(registerUrl, httpClient.lastUrl);
        String registerRep = httpClient.getPage(registerUrl, 0);
        String iframeUrl = null;
        //取页面中 iframe 的 src
        if (!TextUtils.isEmpty(registerRep) && registerRep.contains("<iframe")) {
            // The iframe markup is cut out first and its src taken from that cut; a page without
            // <iframe, or a src that cannot be found, leaves iframeUrl empty and gives 2023.
            iframeUrl = CommonUtils.substringBetween(registerRep, "<iframe", "iframe>", true);
            if(iframeUrl!=null){
                iframeUrl = CommonUtils.substringBetween(iframeUrl, "src=\"", "\"", false);
            }

        }
        AppLog.info(TAG, "iframeUrl:" + iframeUrl);
        if (TextUtils.isEmpty(iframeUrl)) {
            authState = 2023;
            return authState;
        }
        // The src is fetched exactly as found, without resolving it against any base.
        String inputPage = httpClient.getPage(iframeUrl, 0);
        AppLog.info(TAG, "portalPage:" + inputPage);

        if (isPortalPage(inputPage)) {
            Map<String, Object> param2 = new HashMap<String, Object>();
            param2.put("contextType", "");
            // Same extraction as for resourceID, now reading contextType from the iframe page.
            CmccFreeSmsAuth.extractPageVars(param2, inputPage);

            String contextType = (String) param2.get("contextType");
            if (contextType == null) {
                contextType = "";
            }
            //联网需要的参数，保存，后面登录的时候要使用。
            WiFiinPreferences.setPreferenceString(context, paramTypeKey, contextType);
            portalPage = page;
            authState = 1;
            // baseUrl takes the caller's url, not the iframe's address, so the later .do endpoints
            // resolve against the first portal address.
            this.baseUrl = url;
        } else {
            // An iframe page without index.js gives 2021, and the original page, not the iframe
            // page, is recorded as unknown.
            setUnknownPage(page);
            authState = 2021;
        }
        return authState;
    }
    //页面的 contextType，确定这个页面是进入认证页面，index.js是具体的页面逻辑。
    private boolean isPortalPage(String pageContent) {
        // Returns false for null, so a failed iframe fetch lands in the 2021 branch of connect.
        return pageContent != null && pageContent.contains("index.js");
    }

    @Override
    public int connectWithAuth(Context appContext, String ssid, String phone, String page, String url, AuthCancelToken token) {
        // Starts at 2053, the value a cancelled token also returns; every other path overwrites
        // it.
        int authState = 2053;
        try {
            if (token != null && token.isCancelled()) {
                Log.e(TAG, "认证被取消1");
                authState = 2053;
                return authState;
            }
            AppLog.info(TAG, "Start auth:" + TAG);
            authState = connect(appContext, page, url);
            if (authState != 1) {
                return authState;
            }
            String smsUrl = "/loginServlet.do";
            //保存登录地址，最后提交短信验证码的时候使用。
            smsUrl = UrlBuilder.resolveUrl(smsUrl, baseUrl);
            // The login address is stored before the SMS request is sent, so it is saved even if
            // that request fails.
            WiFiinPreferences.setPreferenceString(appContext, loginUrlKey, smsUrl);
            Map<String, String> requestMap = new HashMap<String, String>();
            requestMap.put("username", phone);
            // The SMS request posts only the username field.
            FormBody smsPostData = httpClient.toFormBody(requestMap);
            smsUrl = "/sendMsgPwd.do";
            smsUrl = UrlBuilder.resolveUrl(smsUrl, baseUrl);
            String smsRes = httpClient.postForm(smsUrl, smsPostData, 0);

            AppLog.info(TAG, "the response of request smscode:" + smsRes);
            if (token != null && token.isCancelled()) {
                Log.e(TAG, "认证被取消2");
                authState = 2053;
                return authState;
            }
            // Any non-null reply, even an empty string, gives 1009, and the reply is put under
            // reqsmsrep in resultMap.
            if (smsRes != null) {
                authState = 1009;
                resultMap.put("reqsmsrep", smsRes);
            } else {
                authState = 2022;
            }
        } catch (Exception e) {
            e.printStackTrace();
            authState = 2022;
        }
        return authState;
    }


    /**
     * Posts the phone together with the SMS code to the saved login
     * address. The result comes only from checkAuthStatus on this network. The login reply is
     * merely kept under "loginrep" when it is non-empty.
     */
    @Override
    public int connectWithFlag(Context appContext, String phone, String smsCode, boolean nextStep) {
        int finalAuthStatus;
        String loginbtnUrl = WiFiinPreferences.getPreferenceString(appContext, loginUrlKey);
        // Without a stored login address, 2023 is returned and nothing is posted.
        if (TextUtils.isEmpty(loginbtnUrl)) {
            finalAuthStatus = 2023;
            return finalAuthStatus;
        }
        Map<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("username", phone);
        requestMap.put("password", smsCode);
        // verifyCode is sent empty, and contextType is whatever connect stored, which may itself
        // be empty.
        requestMap.put("verifyCode", "");
        String type = WiFiinPreferences.getPreferenceString(appContext, paramTypeKey);
        requestMap.put("contextType", type);
        FormBody loginData = httpClient.toFormBody(requestMap);
        String smsLoginRes = httpClient.postForm(loginbtnUrl, loginData, 0);
        AppLog.info(TAG, "the response of login:" + smsLoginRes);

        if (!TextUtils.isEmpty(smsLoginRes)) {
            resultMap.put("loginrep", smsLoginRes);
        }
        finalAuthStatus = CommonUtils.checkNetworkState(this.network);

        return finalAuthStatus;
    }
}
