package com.chinamobile.app.lib.logic;

import android.content.Context;
import android.os.Handler;

import com.chinamobile.app.lib.bl.handler.LoggedInHandler;
import com.chinamobile.app.lib.bl.handler.LoggedOutHandler;
import com.chinamobile.app.lib.data.BS;
import com.chinamobile.app.lib.inter.Constants;
import com.chinamobile.app.lib.model.LRB;
import com.chinamobile.app.lib.model.RB;
import com.chinamobile.app.lib.model.RH;
import com.chinamobile.app.lib.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName:PortalRequest
 * @Description:请求事件
 */

public final class PortalRequest {
    private static final String METHOD_POST = "POST";

    private String wsmpurl;
    private Context ctx;
    private BS app;
    private static String TAG = "CMCC.WA";

    public PortalRequest(String _wsmpurl, Context _ctx, BS _app) {
        wsmpurl = _wsmpurl;
        ctx = _ctx;
        app = _app;
    }

    /**
     * Returns the whole response body, or an empty string on any failure, so callers cannot tell
     * an error from an empty reply.
     */
    private static String postRequest(String strUrl, String content, int timeOut) {
        String response = "";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(strUrl);
            connection = (HttpURLConnection) url.openConnection();
            // A timeout of zero or less falls back to 5000 ms. It applies separately to connect
            // and to read, so one call can block for about 10 s.
            connection.setConnectTimeout(timeOut > 0 ? timeOut : 5000);
            connection.setReadTimeout(timeOut > 0 ? timeOut : 5000);
            connection.setRequestMethod(METHOD_POST);
            connection.setDoOutput(true);
            connection.connect();

            OutputStream stream = connection.getOutputStream();
            // Encoded with the platform default charset.
            stream.write(content.getBytes());
            stream.flush();
            stream.close();
            InputStream in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = reader.readLine();
            response = "";
            // Lines are joined without separators, so a multi-line body comes back as a single
            // line.
            while (line != null) {
                response += line;
                DebugLog.info(TAG, line);
                line = reader.readLine();
            }
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    if (Constants.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return response;
    }

    /**
     * Builds a {head, body} JSON envelope and hands it to a LoggedOutHandler on a new thread. The
     * return value is always an empty string.
     */
    public final String startRequest(Handler handler, RH requestHeader, RB clientInfo, int appTimeOut) {
        String response = "";
        JSONObject sb1 = null;
        JSONObject sb2 = null;
        JSONObject sb3;
        try {
            sb1 = new JSONObject();
            sb1.put("action", requestHeader.action);
            sb1.put("vnoCode", requestHeader.vnoCode);
            sb1.put("desKey", requestHeader.desKey);

            sb2 = new JSONObject();
            sb2.put("custCode", clientInfo.custCode);
            sb2.put("mac", clientInfo.mac);
            sb2.put("ip", clientInfo.ip);
            sb2.put("acip", clientInfo.acip);
            sb2.put("wlanapmac", clientInfo.wlanapmac);
            sb2.put("nasid", clientInfo.nasid);
            sb2.put("wlanacname", clientInfo.wlanacname);
            sb2.put("wlanacip", clientInfo.wlanacip);
            sb2.put("sdk_version", "pa.1.0.27");
            sb2.put("os_type", "0");
            sb3 = new JSONObject();
            sb3.put("head", sb1);
            sb3.put("body", sb2);

            response = sb3.toString();
        } catch (JSONException e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
        // If building the JSON failed, the handler still starts, with an empty request body.
        Runnable handler2 = new LoggedOutHandler(handler, app, ctx, wsmpurl, response, appTimeOut, clientInfo.custCode);
        Thread t = new Thread(handler2);
        t.start();
        return "";
    }

    /**
     * Unlike startRequest, the head carries no desKey. The ctx argument, not the field, is what
     * reaches the handler.
     */
    public final String startWifiRequest(Handler handler, HashMap<String, String> apParamsMap, RH RequestHeader, RB clientInfo,
            Context ctx, int timeout) {
        String response = "";
        JSONObject sb1 = null;
        JSONObject sb2 = null;
        JSONObject sb3;
        try {
            sb1 = new JSONObject();
            sb1.put("action", RequestHeader.action);
            sb1.put("vnoCode", RequestHeader.vnoCode);
            sb2 = new JSONObject();

            sb2.put("custCode", clientInfo.custCode);
            sb2.put("ssid", clientInfo.ssid);
            sb2.put("mac", clientInfo.mac);
            sb2.put("ip", clientInfo.ip);
            sb2.put("nasid", clientInfo.nasid);
            sb2.put("wlanapmac", clientInfo.wlanapmac);
            sb2.put("wlanacname", apParamsMap.get("wlanacname"));
            sb2.put("wlanacip", apParamsMap.get("wlanacip"));
            // Falls back to wlanparameter when StringUtil.isNotEmpty rejects wlanusermac.
            sb2.put("wlanusermac", StringUtil.isNotEmpty(apParamsMap.get("wlanusermac")) ? apParamsMap.get("wlanusermac") : apParamsMap.get("wlanparameter"));
            sb2.put("apmac", apParamsMap.get("apmac"));
            sb2.put("pass", clientInfo.pass);
            sb2.put("sdk_version", "pa.1.0.27");
            sb2.put("os_type", "0");
            sb3 = new JSONObject();
            sb3.put("head", sb1);
            sb3.put("body", sb2);

            response = sb3.toString();
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
        Runnable handler2 = new LoggedInHandler(app, handler, wsmpurl, response, apParamsMap, clientInfo.custCode, ctx, timeout);
        Thread t = new Thread(handler2);
        t.start();
        return "";
    }

    /**
     * Runs synchronously on the calling thread, unlike the two start methods, and blocks for up to
     * the timeout on connect and again on read.
     */
    public final String reportResult(RH RequestHeader, LRB clientInfo, int timeout) {
        String response = "";
        JSONObject sb1 = null;
        JSONObject sb2 = null;
        JSONObject sb3;
        try {
            sb1 = new JSONObject();
            sb1.put("action", RequestHeader.action);
            sb1.put("vnoCode", RequestHeader.vnoCode);
            sb2 = new JSONObject();

            sb2.put("custCode", clientInfo.custCode);
            sb2.put("opType", clientInfo.opType);
            sb2.put("resultCode", clientInfo.resultCode);
            sb2.put("resultInfo", clientInfo.resultInfo);
            sb2.put("wlanacname", clientInfo.wlanacname);
            sb2.put("wlanapmac", clientInfo.wlanapmac);
            sb2.put("mac", clientInfo.mac);
            sb2.put("req_date", clientInfo.req_date);
            sb2.put("os_type", clientInfo.osType);
            sb3 = new JSONObject();
            sb3.put("head", sb1);
            sb3.put("body", sb2);
            response = sb3.toString();
        } catch (JSONException e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
        response = postRequest(wsmpurl, response, timeout);
        // Returned when the reply is empty, is not JSON, or has no head.retflag.
        String retflag = "999";
        try {
            JSONObject object = new JSONObject(response);
            JSONObject jsonHead = object.getJSONObject("head");
            retflag = jsonHead.getString("retflag");
            object.getJSONObject("head").getString("reason");
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
        return retflag;
    }

}
