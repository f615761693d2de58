/*
 * Logs the device on to and off a router-based portal. Each direction reads the JSON info page on
 * port 86 of a router host and takes its sq and rid fields. It puts them in a map with the wlan0
 * MAC and a fixed partner id, signs the map with signParams and posts it as JSON to the connect or
 * disConnect endpoint. connectWithAccounts first probes a check page and stops early if the device
 * is already online. After a login post it confirms access through NetConnection, checking a
 * second time after five seconds.
 */
package com.evtatix.wifisdk.connect.weimeng;

import android.content.Context;
import android.net.Network;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.WifiConnectService;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.Md5Util;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WeimengAuthentication implements WifiConnectService {
    private final static String TAG = WeimengAuthentication.class.getSimpleName();
    /**
     * Built once per instance for the given network, and every portal request in this class goes
     * through it.
     */
    private HttpClient httpClient=null;
    /**
     * Null when the one-argument constructor is used; also handed to NetConnection for the
     * connectivity checks after login.
     */
    private Network network;

    public WeimengAuthentication(Context context)
    {
        this(context,null);
    }

    public WeimengAuthentication(Context context,Network network)
    {
        httpClient=new HttpClient(context,network);
        this.network=network;
    }

    /**
     * Returns a TreeMap copy that iterates in ascending key order. Null or empty input yields
     * null, which signParams turns into a null signature.
     */
    private Map<String,Object> sortedCopy(Map<String,Object> map) {
        if(map==null||map.isEmpty()) {
            return null;
        }
        TreeMap sortedMap=new TreeMap(new KeyComparator());
        sortedMap.putAll(map);
        return sortedMap;
    }

    /**
     * Scans the interfaces for one named wlan0, ignoring case, and turns its hardware address into
     * bare uppercase hex, for example bytes 0x0A,0xBC,... become "0ABC...". It returns the
     * fallback when no wlan0 exists or enumeration throws, and an empty string when wlan0 reports
     * no address.
     */
    public static String getMacAddress() {
        // 找不到 wlan0 时返回的默认地址
        String strMacAddr = "020000000000";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if(intf.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = intf.getHardwareAddress();
                    if (macBytes == null)
                    {
                        return "";
                    }

                    StringBuilder buf = new StringBuilder();
                    for (byte value : macBytes) {
                        // %02X on a negative byte prints its unsigned value, so 0xBC gives "BC:"
                        // rather than a sign-extended form.
                        buf.append(String.format("%02X:", value));
                    }
                    // The guard keeps a zero-length address from deleting at index -1; it strips
                    // the trailing colon only.
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    String mac = buf.toString();
                    strMacAddr = mac.replace(":", "");
                    AppLog.debug(TAG,"Mac地址:"+strMacAddr);
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception, even one after a partial result, resets the value to the fallback.
            strMacAddr = "020000000000";
        }
        return strMacAddr;
    }

    @Override
    public int getErrorCode() {
        return 0;
    }

    @Override
    public int logout(Context context) {
        String weimengLogout=null;
        // A null response returns 0 at once and makes no logout post; unparseable JSON does the
        // same below.
        weimengLogout=httpClient.getPage("http://www.localwifi.com:86/get_info.data",0);

        if(weimengLogout == null)
        {
            return 0;
        }
        JSONObject jsonObj=null;
        try
        {
            jsonObj=new JSONObject(weimengLogout);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
        if(jsonObj==null)
        {
            return 0;
        }
        String sq="";
        String rid="";

        // A missing key is caught here and leaves that value as an empty string, so the request
        // still goes out.
        try {
            sq=(String) jsonObj.get("sq");
            rid=(String) jsonObj.get("rid");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        Map<String,Object> map=new HashMap<String, Object>();
        map.put("mac",getMacAddress());
        map.put("sq",sq);
        map.put("rid",rid);
        map.put("partnerUserId","YOUR_PARTNER_USER_ID");

        String signString=signParams(map);

        AppLog.debug(TAG,rid+sq);
        AppLog.debug(TAG,signString);

        // The sign is added only after signing, so it never becomes part of its own input.
        map.put("sign",signString);
        String jsonRequest= JsonUtils.mapToJson(map);
        // Any non-null response counts as logged off and the body is not inspected; a null
        // response gives 2052.
        String weimengReLogout=httpClient.postData("http://show.wamwifi.com/vipapi/disConnect.php",jsonRequest);

        if(weimengReLogout != null)
        {
            AppLog.debug(TAG,"维盟下线返回数据："+weimengReLogout);
            return 0;
        }
        return 2052;
    }

    @Override
    public int connectWithAccounts(Context context, String ssid, List<ClientAccount> accounts, AuthCancelToken cancelToken) {
        // Starts at 2053, the value each cancellation check returns, since nothing else assigns it
        // before the third check.
        int errorCode=2053;
        if(cancelToken != null && cancelToken.isCancelled())
        {
            Log.e(TAG,"认证被取消1");
            return errorCode;
        }
        // The probe base comes from the wifisdk.probe system property, with a fixed default, and
        // redirects are not followed, so a portal intercept shows up as a different body.
        String baiduHtml=httpClient.getPageNoRedirect(System.getProperty("wifisdk.probe", "http://ping.portal-check.example") + "/ping/check.html", true, 0);
        AppLog.debug(TAG,"请求百度页,获得:"+baiduHtml);
        if(baiduHtml==null || baiduHtml.length()<=0)
        {
            return 2023;
        }

        // Only this exact body, after trimming and ignoring case, means the device is already
        // online; any other content goes on to portal login.
        if(baiduHtml.trim().equalsIgnoreCase("{\"result\":\"success\"}"))
        {
            //上网成功
            AppLog.debug(TAG,"已经有网");
            errorCode=1005;
            return errorCode;

        }

        if(cancelToken != null && cancelToken.isCancelled())
        {
            Log.e(TAG,"认证被取消2");
            return errorCode;
        }

        AppLog.debug(TAG,"请求路由信息");
        // Unlike logout, this reads router info from the gateway address directly; null or
        // unparseable JSON gives 2023.
        String routerInfo=httpClient.getPage("http://192.168.1.1:86/get_info.data", 0);
        AppLog.debug(TAG,"路由信息"+routerInfo);
        if(routerInfo==null)
        {
            errorCode=2023;
            return errorCode;
        }
        JSONObject jsonObj=null;
        try
        {
            jsonObj=new JSONObject(routerInfo);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }

        if(jsonObj == null)
        {
            return 2023;
        }

        String sq="";
        String rid="";

        if(cancelToken != null && cancelToken.isCancelled())
        {
            Log.e(TAG,"认证被取消3");
            return errorCode;
        }

        try {
            sq=(String) jsonObj.get("sq");
            rid=(String) jsonObj.get("rid");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Same payload and signing order as logout.
        Map<String,Object> map=new HashMap<String, Object>();
        map.put("mac",getMacAddress());
        map.put("sq",sq);
        map.put("rid",rid);
        map.put("partnerUserId","YOUR_PARTNER_USER_ID");

        String signString=signParams(map);

        AppLog.debug(TAG,rid+sq);
        AppLog.debug(TAG,signString);

        map.put("sign",signString);
        String jsonRequest= JsonUtils.mapToJson(map);
        String weimengLogin=httpClient.postData("http://show.wamwifi.com/vipapi/connect.php",jsonRequest);
        AppLog.debug(TAG,"维盟上线返回数据："+weimengLogin);
        // A null login response skips both checks and falls through to 2023.
        if(weimengLogin!=null)
        {
            NetConnection connection=new NetConnection(network);
            int NetState=connection.checkNetworkConnection();

            if(NetState>0)
            {
                AppLog.debug(TAG,"第一次认证后验证网络成功");
                errorCode=1005;
                return errorCode;

            }

            else
            {
                try
                {
                    // Waits once for the portal to open access, then checks again. An interrupt
                    // restores the thread's interrupt flag and gives 2023.
                    Thread.sleep(5000);
                }catch (InterruptedException e)
                {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    errorCode=2023;
                    return errorCode;
                }

                NetState=connection.checkNetworkConnection();

                if(NetState>0)
                {
                    AppLog.debug(TAG,"第二次认证后验证网络成功");
                    errorCode=1005;
                    return errorCode;

                }
            }

        }

        errorCode=2023;
        return errorCode;
    }

    @Override
    public int getAccountId() {
        return 0;
    }

    /**
     * 签名
     */
    public String signParams(Map<String,Object> params) {
        // Concatenates key=value pairs in sorted key order with no separators, appends the salt
        // and returns the MD5. For mac=A, sq=S, rid=R, partnerUserId=P the input is
        // "mac=ApartnerUserId=Prid=Rsq=S" followed by the salt. A null value is written as "null".
        Map<String,Object> newParams=sortedCopy(params);
        if(newParams==null || newParams.size() <= 0)
        {
            return null;
        }

        String s="";
        for (String key:newParams.keySet())
        {
            Object param = newParams.get(key);
            s+=key+"="+param;
        }

        if(s==null || s.length() <= 1)
        {
            return null;
        }

        AppLog.debug(TAG, "拼接 参数：" + s);
        s+="YOUR_SIGN_SALT";
        return Md5Util.md5(s);

    }

    @Override
    public boolean isBusinessCanceled() {
        return false;
    }
}
