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
    public final String startLogoutRequest(Handler handler, RH requestHeader, RB clientInfo, int appTimeOut) {
        String requestJson = "";
        JSONObject head = null;
        JSONObject body = null;
        JSONObject root;
        try {
            head = new JSONObject();
            head.put("action", requestHeader.action);
            head.put("vnoCode", requestHeader.vnoCode);
            head.put("desKey", requestHeader.desKey);

            body = new JSONObject();
            body.put("custCode", clientInfo.custCode);
            body.put("mac", clientInfo.mac);
            body.put("ip", clientInfo.ip);
            body.put("acip", clientInfo.acip);
            body.put("wlanapmac", clientInfo.wlanapmac);
            body.put("nasid", clientInfo.nasid);
            body.put("wlanacname", clientInfo.wlanacname);
            body.put("wlanacip", clientInfo.wlanacip);
            body.put("sdk_version", "pa.1.0.27");
            body.put("os_type", "0");
            root = new JSONObject();
            root.put("head", head);
            root.put("body", body);

            requestJson = root.toString();
        } catch (JSONException e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
        // If building the JSON failed, the handler still starts, with an empty request body.
        Runnable logoutTask = new LoggedOutHandler(handler, app, ctx, wsmpurl, requestJson, appTimeOut, clientInfo.custCode);
        Thread t = new Thread(logoutTask);
        t.start();
        return "";
    }

    /**
     * Unlike startLogoutRequest, the head carries no desKey. The ctx argument, not the field, is what
     * reaches the handler.
     */
    public final String startLoginRequest(Handler handler, HashMap<String, String> apParamsMap, RH RequestHeader, RB clientInfo,
            Context ctx, int timeout) {
        String requestJson = "";
        JSONObject head = null;
        JSONObject body = null;
        JSONObject root;
        try {
            head = new JSONObject();
            head.put("action", RequestHeader.action);
            head.put("vnoCode", RequestHeader.vnoCode);
            body = new JSONObject();

            body.put("custCode", clientInfo.custCode);
            body.put("ssid", clientInfo.ssid);
            body.put("mac", clientInfo.mac);
            body.put("ip", clientInfo.ip);
            body.put("nasid", clientInfo.nasid);
            body.put("wlanapmac", clientInfo.wlanapmac);
            body.put("wlanacname", apParamsMap.get("wlanacname"));
            body.put("wlanacip", apParamsMap.get("wlanacip"));
            // Falls back to wlanparameter when StringUtil.isNotEmpty rejects wlanusermac.
            body.put("wlanusermac", StringUtil.isNotEmpty(apParamsMap.get("wlanusermac")) ? apParamsMap.get("wlanusermac") : apParamsMap.get("wlanparameter"));
            body.put("apmac", apParamsMap.get("apmac"));
            body.put("pass", clientInfo.pass);
            body.put("sdk_version", "pa.1.0.27");
            body.put("os_type", "0");
            root = new JSONObject();
            root.put("head", head);
            root.put("body", body);

            requestJson = root.toString();
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
        Runnable loginTask = new LoggedInHandler(app, handler, wsmpurl, requestJson, apParamsMap, clientInfo.custCode, ctx, timeout);
        Thread t = new Thread(loginTask);
        t.start();
        return "";
    }

    /**
     * Runs synchronously on the calling thread, unlike the two start methods, and blocks for up to
     * the timeout on connect and again on read.
     */
    public final String reportResult(RH RequestHeader, LRB clientInfo, int timeout) {
        String response = "";
        JSONObject head = null;
        JSONObject body = null;
        JSONObject root;
        try {
            head = new JSONObject();
            head.put("action", RequestHeader.action);
            head.put("vnoCode", RequestHeader.vnoCode);
            body = new JSONObject();

            body.put("custCode", clientInfo.custCode);
            body.put("opType", clientInfo.opType);
            body.put("resultCode", clientInfo.resultCode);
            body.put("resultInfo", clientInfo.resultInfo);
            body.put("wlanacname", clientInfo.wlanacname);
            body.put("wlanapmac", clientInfo.wlanapmac);
            body.put("mac", clientInfo.mac);
            body.put("req_date", clientInfo.req_date);
            body.put("os_type", clientInfo.osType);
            root = new JSONObject();
            root.put("head", head);
            root.put("body", body);
            response = root.toString();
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
