/*
 * Sends the SDK's server calls. Each public method builds a fresh NetConnection, posts the given
 * JSON string to one endpoint, logs the reply and parses it through JsonUtils with a TypeToken
 * subclass. Two methods return something else: notifyConnection returns a boolean, and
 * getNearHotMap returns the raw text. Most endpoint addresses come from the JNI singleton;
 * shareWiFi, getNearHotMap and getServerSwitchInfo use fixed ones. Only userLogin, getApAccount
 * and logout pass the stored cancel token, so only they stop early once it is cancelled. In most
 * methods a thrown failure is logged and the reply stays null before parsing.
 */
package com.evtatix.wifisdk.sdknet;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.entity.ApListServerData;
import com.evtatix.wifisdk.entity.SDKServiceData;
import com.evtatix.wifisdk.entity.ShareWifiResult;
import com.evtatix.wifisdk.jni.JNI;
import com.evtatix.wifisdk.tools.Log;

/**
 * 服务器连接类
 *
 */
public class LinkServerClient {

	private String tag = "LinkServerConnect";// 标志
	private JNI jni =  JNI.getInstance(); // 调用so
	/**
	 * Null after the no-argument constructor; NetConnection treats a null token as never
	 * cancelled.
	 */
	private AuthCancelToken cancelToken;

	public LinkServerClient() {

	}

	public LinkServerClient(AuthCancelToken cancelToken) {
		this.cancelToken = cancelToken;
	}

    /**
     * 登录
     */
    public SDKServiceData userLogin(String strData) {

        // Carries the cancel token, so a cancelled login skips the request and the token's
        // cancelResult() text is parsed as if it were the reply.
        NetConnection networkConnect = new NetConnection(cancelToken);

        AppLog.info(tag, "getUserLogin");
        String lResultStr = null;
        try {
            lResultStr = networkConnect.postJson(jni.getUserLoginURL(), strData);
        } catch (Exception e) {
            Log.e(tag, e.toString());
        } catch (java.lang.UnsatisfiedLinkError e) {
            Log.e(tag, e.toString());
        }
        AppLog.info(tag, "getUserLogin 服务器返回来的数据 ： " + lResultStr);
        return JsonUtils.fromJson(lResultStr, new UserLoginType().getType());
    }

    /**
     * 获取账号信息
     */
    public SDKServiceData getApAccount(String strData, int timeout) {
        // The only call with a caller-chosen timeout, in seconds, used for connect, write and read
        // alike; the null Network keeps the default socket route.
        NetConnection networkConnect = new NetConnection(cancelToken, timeout, null);
        AppLog.info(tag, "getcount");
        String lResultStr = null;
        try {
            lResultStr = networkConnect.postJson(jni.getRetriveAccountURL(), strData);
        } catch (Exception e) {
            Log.e(tag, e.toString());
        } catch (java.lang.UnsatisfiedLinkError e) {
            Log.e(tag, e.toString());
        }
        AppLog.info(tag, "getApAccount" + " 服务器返回来的数据 ： " + lResultStr);
        return JsonUtils.fromJson(lResultStr, new ApAccountType().getType());
    }

    /**
     * 注销
     */
    public SDKServiceData logout(String strData) {

        NetConnection networkConnect = new NetConnection(cancelToken);

        AppLog.info(tag, "logoutClient");
        String lResultStr = null;
        try {
            lResultStr = networkConnect.postJson(jni.getOfflineURL(), strData);
        }
        catch (Exception e) {
            Log.e(tag, e.toString());
        } catch (java.lang.UnsatisfiedLinkError e) {
            Log.e(tag, e.toString());
        }
        AppLog.info(tag, "logoutClient" + " 服务器返回来的数据 ： " + lResultStr);
        return JsonUtils.fromJson(lResultStr, new LogoutType().getType());
    }

    /**
     * 心跳
     */
    public SDKServiceData sendHeart(String strData) {

        // Built without the cancel token, so a heartbeat is still sent after authentication has
        // been cancelled.
        NetConnection networkConnect = new NetConnection();

        AppLog.info(tag, "sendHeart");
        String lResultStr = null;
        try {
            lResultStr = networkConnect.postJson(jni.getSendHeartURL(), strData);
        } catch (Exception e) {
            Log.e(tag, e.toString());
        } catch (java.lang.UnsatisfiedLinkError e) {
            Log.e(tag, e.toString());
        }
        AppLog.info(tag, "sendHeart" + " 服务器返回来的数据 ： " + lResultStr);
        return JsonUtils.fromJson(lResultStr, new SendHeartType().getType());
    }

    /**
     * 通知连接结果
     *
     * @return 服务器返回 "status":1 时为 true
     */
    public boolean notifyConnection(String strData) {

        NetConnection networkConnect = new NetConnection();

        AppLog.info(tag, "getNotifyConnectionURL");
        String lResultStr = null;
        try {
            lResultStr = networkConnect.postJson(jni.getNotifyConnectionURL(), strData);
        } catch (Exception e) {
            Log.e(tag, e.toString());
        } catch (java.lang.UnsatisfiedLinkError e) {
            Log.e(tag, e.toString());
        }
        AppLog.info(tag, "getNotifyConnectionURL" + " 服务器返回来的数据 ： " + lResultStr);
        // Plain substring test on the raw text with no JSON parsing: a body containing "status":1
        // gives true, while "status":0, the empty string from a non-200 reply, or null after a
        // failure gives false.
        if (lResultStr != null && lResultStr.contains("\"status\":1")) {
            return true;
        }
        return false;
    }

    /**
     * 上传AP信息接口
     */
    public SDKServiceData upLoadApInfo(String dataStr) {

        NetConnection networkConnect = new NetConnection();

        AppLog.info(tag, "upLoadApInfo");
        String lResultStr = null;
        try {
            lResultStr = networkConnect.postJson(jni.getUpLoadApInfoURL(), dataStr);
        } catch (Exception e) {
            Log.e(tag, e.toString());
        } catch (java.lang.UnsatisfiedLinkError e) {
            Log.e(tag, e.toString());
        }
        AppLog.info(tag, "upLoadApInfo" + " 服务器返回来的数据 ： " + lResultStr);
        return JsonUtils.fromJson(lResultStr, new UpLoadApInfoType().getType());
    }

    /**
     * 分享WIFI账号信息
     */
    public ShareWifiResult shareWiFi(String dataStr) {

        NetConnection networkConnect = new NetConnection();

        AppLog.info(tag, "shareWiFi");
        String lResultStr = null;
        try {
            // Fixed address instead of a JNI lookup, and the reply is parsed into ShareWifiResult
            // rather than SDKServiceData.
            lResultStr = networkConnect.postJson("https://service.example/v4/hotspot/share.do", dataStr);
        } catch (Exception e) {
            Log.e(tag, e.toString());
        } catch (java.lang.UnsatisfiedLinkError e) {
            Log.e(tag, e.toString());
        }
        AppLog.info(tag, "shareWiFi" + " 服务器返回来的数据 ： " + lResultStr);
        return JsonUtils.fromJson(lResultStr, new ShareWifiType().getType());
    }

    /**
     * 从服务器获取热点列表
     */
    public ApListServerData getApList(String dataStr) {

        NetConnection networkConnect = new NetConnection();

        AppLog.info(tag, "getApList");
        String lResultStr = null;
        try {
            // Unlike the other JNI-backed calls there is no UnsatisfiedLinkError catch here, so
            // such an error from getApListURL reaches the caller.
            lResultStr = networkConnect.postJson(jni.getApListURL(), dataStr);
        } catch (Exception e) {
            Log.e(tag, e.toString());
            e.printStackTrace();
        }
        AppLog.info(tag, "getApList" + " 服务器返回来的数据 ： " + lResultStr);
        return JsonUtils.fromJson(lResultStr, new ApListType().getType());
    }

    /**
     * 连接服务器，查询AP热点
     *
     * @param paramsJson
     *            上传的数据给服务器的数据
     * @return 服务器返回的
     */
    public String getNearHotMap(String paramsJson) {

        NetConnection networkConnect = new NetConnection();

        AppLog.info(tag, "getNearHotMap");

        String lResultStr = null;
        try {
            // The ?gzip marker makes postJson pass true to both CommonUtils.encode and
            // CommonUtils.decode for this call.
            lResultStr = networkConnect.postJson("https://service.example/v4/hotspot/list.do?gzip", paramsJson);
        } catch (Exception e) {
            Log.e(tag, e.toString());
        }
        AppLog.info(tag, "hotspot接口返回来的数据" + lResultStr);
        // Returned unparsed: null after a failure, empty after a non-200 status, or the cancel
        // text never, since no token is passed.
        return lResultStr;
    }

    /**
     * 向服务器获取认证模块开关配置
     */
    public SDKServiceData getServerSwitchInfo(String jsonData) {

        NetConnection networkConnect = new NetConnection();

        AppLog.info(tag, "getServerSwitchInfo" + " params = " + jsonData);

        // No try block here: postJson already handles IOException itself, but any other runtime
        // exception it throws reaches the caller.
        String lResultStr = networkConnect.postJson("http://config.example/v4/ap/authModuleConfig.do",
                jsonData);

        AppLog.info(tag, "getServerSwitchInfo" + "返回来的数据" + lResultStr);
        return JsonUtils.fromJson(lResultStr, new ServerSwitchInfoType().getType());
    }


	/**
	 * 获取帐号更新封装的javabean类
	 *
	 * @return 无返回数据时为 null
	 */
	public SDKServiceData getAccountUpdate(String mParams) {

		NetConnection networkConnect = new NetConnection();

		AppLog.info(tag, "getAccountUpdate");

		// Starts empty, but postJson can still return null after a failure, so both cases are
		// checked below.
		String result = "";
        try {
            result = networkConnect.postJson(jni.getAccountUpdateURL(), mParams);
        } catch (Exception e) {
            Log.e(tag, e.toString());
        } catch (java.lang.UnsatisfiedLinkError e) {
            Log.e(tag, e.toString());
        }

        // The only method that screens null and empty replies before parsing, returning null
        // instead of handing them to JsonUtils.
        if (result != null && !"".equals(result)) {
            return JsonUtils.fromJson(result, new AccountUpdateType().getType());
        } else {
            return null;
        }
    }
}
