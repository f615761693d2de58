/*
 * Logs in to a captive portal that names its login page in a meta refresh tag. connectWithAccounts
 * fetches the probe, and unless it returns the success JSON, findRefreshUrl extracts the refresh
 * URL. That URL is fetched, and its switch_url value receives a fixed three-field form post.
 * Whether or not a refresh tag exists, a network check on the stored Network then decides the
 * result. Cases the code cannot complete return 2039, and one of them first passes the fetched
 * page to the browser.
 */
package com.evtatix.wifisdk.connect.hongkong;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.WifiConnectService;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HongKongAirportPortal implements WifiConnectService {

    private String TAG = HongKongAirportPortal.class.getSimpleName();
    private HttpClient httpClient = null;
    private Network network;


    /**
     * Passes a null Network to both HttpClient and the later NetConnection.
     */
    public HongKongAirportPortal(Context context) {
        this(context,null);
    }

    public HongKongAirportPortal(Context context, Network network) {
        httpClient = new HttpClient(context, network);
        this.network=network;
    }

    @Override
    public int connectWithAccounts(Context context, String ssid,
                                   List<ClientAccount> list, AuthCancelToken cancelToken) {

        if (cancelToken != null && cancelToken.isCancelled()) {
            Log.e(TAG, "认证被取消1");
            return 2053;
        }

        String html = httpClient.getPage(System.getProperty("wifisdk.probe", "http://ping.netcheck.example") + "/ping/check.html", 0);
        AppLog.info(TAG, "请求百度返回：" + html);
        // Only a null response returns 2023. An empty one reaches findRefreshUrl, which returns
        // null for it, so the network check decides.
        if (html != null) {

            if (html.trim().equalsIgnoreCase("{\"result\":\"success\"}")) {
                return 1005;
            }

            // The result is null when there is no refresh tag, and "" when the tag's content has
            // no "http". An empty string then fails the switch_url test and returns 2039.
            String refresh = findRefreshUrl(html);
            AppLog.info(TAG, "得到的刷新地址：" + refresh);
            if (refresh != null) {
                if (cancelToken != null && cancelToken.isCancelled()) {
                    Log.e(TAG, "认证被取消2");
                    return 2053;
                }

                String refresh_html = httpClient.getPage(refresh, 0);
                AppLog.info(TAG, "请求刷新地址返回：" + refresh_html);

                if (refresh.contains("switch_url=")) {
                    int _index = refresh.indexOf("switch_url=");
                    int start = _index+"switch_url=".length();

                    int end = refresh.indexOf("&", start);
                    if(end<0){
                        end = refresh.length();
                    }
                    // An empty switch_url value leaves end<=start, so the page opens in the
                    // browser instead.
                    if(end<=start){
                        if(!TextUtils.isEmpty(refresh_html)){
                            CommonUtils.openBrowser(context,refresh_html,ssid,"browser");
                        }
                        return 2039;
                    }
                    String loginUrl = refresh.substring(start,end);
                    AppLog.info(TAG, "登录地址："+loginUrl);
                    // Only values beginning with "http" are posted; anything else returns 2039.
                    if (loginUrl != null && loginUrl.startsWith("http")) {

                        if (cancelToken != null && cancelToken.isCancelled()) {
                            Log.e(TAG, "认证被取消3");
                            return 2053;
                        }

                        // Fixed field values; the response is only logged, and the network check
                        // below decides success.
                        Map<String,String> postParams= new HashMap<>();
                        postParams.put("buttonClicked","4");
                        postParams.put("redirect_url","http://www.hongkongairport.com/");
                        postParams.put("err_flag","0");

                        String result_html = httpClient.postForm(loginUrl,httpClient.toFormBody(postParams), 0);
                        AppLog.info(TAG, "登录结果："+result_html);

                    }else{
                        return 2039;
                    }

                }else{
                    return 2039;
                }
            }

            NetConnection netConnection=new NetConnection(network);
            int tag=netConnection.checkNetworkConnection();
            //存在网络
            if(tag>0){
                return 1005;
            }else{
                return 2024;
            }
        } else {
            return 2023;
        }
    }


    private String findRefreshUrl(String html) {
        String url=null;
        if(html!=null&&html.length()>0){
            Document parse = Jsoup.parse(html);
            Elements metaElems = parse.select("META");
            for(int i=0,k=metaElems.size();i<k;i++){
                Element element = metaElems.get(i);
                if(element.attr("http-equiv").equalsIgnoreCase("refresh")){
                    String content=element.attr("content");
                    url="";
                    Log.i(TAG,"content="+content);
                    if(content.contains("http")){
                        url=content.substring(content.indexOf("http"));
                    }
                    Log.i(TAG,"url="+url);
                    break;
                }
            }
        }
        return url;
    }

    /**
     * Constant results: this class keeps no error, cancel or account state.
     */
    @Override
    public int getErrorCode() {
        return 0;
    }

    @Override
    public boolean isBusinessCanceled() {
        return false;
    }

    @Override
    public int logout(Context context) {
        return 0;
    }

    @Override
    public int getAccountId() {
        return 0;
    }

}
