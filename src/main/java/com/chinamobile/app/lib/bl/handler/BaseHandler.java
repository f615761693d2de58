/*
 * Provides the shared HTTP and reporting plumbing for the login and logout handlers. It has a POST
 * helper that reports network failures, an uploader that wraps an error event in a head/body JSON
 * envelope and posts it, and a helper that turns a parsed reply into a Handler message. The app,
 * context and upload URL are static fields filled by the three-argument constructor. So uploadLog
 * and uploadLog2 work only after some handler has been constructed, and they use whichever values
 * the latest construction stored. Subclasses override run to do their request on a worker thread
 * and finish by calling callBack.
 */
package com.chinamobile.app.lib.bl.handler;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.chinamobile.app.lib.logic.DebugLog;
import com.chinamobile.app.lib.logic.ErrorStore;
import com.chinamobile.app.lib.data.BS;
import com.chinamobile.app.lib.data.EV;
import com.chinamobile.app.lib.data.Resp;
import com.chinamobile.app.lib.inter.Constants;
import com.chinamobile.app.lib.model.LRB;
import com.chinamobile.app.lib.model.RH;
import com.chinamobile.app.lib.service.threadpool.TaskExecutor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseHandler implements Runnable {
	private static String TAG = "";
	private static final String METHOD_POST = "POST";	
	/**
	 * Shared by all instances. The constructor writes it through this, so a later handler replaces
	 * the URL that uploadLog2 posts to.
	 */
	protected static String urlstr = null;
	protected static BS app = null;
	protected static Context ctx = null;

	public BaseHandler() {
	}

	/**
	 * Must run before any upload: uploadLog reads app and ctx, and uploadLog2 reads urlstr, all
	 * from these statics.
	 */
	public BaseHandler(BS app, Context context, String urlstr) {
		this.app = app;
		ctx = context;
		this.urlstr = urlstr;
	}

		
	/**
	 * Posts params as the raw request body and returns the reply lines joined with no separator.
	 * Any failure is swallowed, so the caller gets whatever was read before it, often an empty
	 * string.
	 */
	public static String doUploadErr(String urlstr, String params, int timeout) {

		StringBuilder rs = new StringBuilder();
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
			// A timeout of zero or less falls back to 5000 ms, for both connecting and reading.
			conn.setConnectTimeout(timeout > 0 ? timeout : 5000);
			conn.setReadTimeout(timeout > 0 ? timeout : 5000);
			conn.setRequestMethod(METHOD_POST);
			conn.setDoOutput(true);
			conn.connect();

			OutputStream os = conn.getOutputStream();
			// Encoded with the platform default charset.
			os.write(params.getBytes());
			os.flush();
			os.close();

			InputStream is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			for (String line = br.readLine(); line != null; line = br.readLine()) {
				rs.append(line);
			}

		} catch (Exception e) {
			if(Constants.DEBUG){
				e.printStackTrace();
			}
		} finally {
			if (conn != null) {
				try{
					conn.disconnect();
				}catch (Exception e) {
					if(Constants.DEBUG){
						e.printStackTrace();
					}
				}
			}
		}
		return rs.toString();
	}
	
	/**
	 * Asks the ActivityManager for up to 1000 running services and returns true on the first whose
	 * class name equals className exactly. An empty list returns false.
	 */
	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(1000);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			Log.i("isServiceRunning~~~||~~~~~~", serviceList.get(i).service.getClassName());
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
	
	protected static String uploadLog(EV event, int timeout){
		RH header = new RH();
		header.action = "addPinganResultInfo";
		header.vnoCode = app.vnocode;
		LRB logReq = new LRB();
		logReq.custCode = event.custCode;
		logReq.opType = String.valueOf(event.errorAction);
		logReq.resultCode = String.valueOf(event.errorCode);
		logReq.resultInfo = event.reason;
		// Sent as epoch milliseconds; for example, an event created 1.5 seconds past the epoch
		// gives "1500".
		logReq.req_date = String.valueOf(event.createAt.getTime());
		logReq.wlanacname = app.apParamsMap.get("wlanacname");
		logReq.wlanapmac = app.apParamsMap.get("apmac");
		// Uses the static ctx, so a handler must have been constructed before this runs.
		logReq.mac = Constants.DeviceInfo.getMacAddress(ctx.getApplicationContext());
		logReq.osType = "0";
		return uploadLog2(header, logReq, timeout);
	}
	
	// Returns the server's retflag, or "" when the reply can't be read.
	public static String uploadLog2(RH header, LRB logReq, int timeout){
		// If building the JSON fails, params stays empty and the post still goes out with an empty
		// body.
		String params = "";
		try {
			JSONObject head = new JSONObject();
			head.put("action", header.action);
			head.put("", header.vnoCode);
			JSONObject body = new JSONObject();
			body.put("custCode", logReq.custCode);
			body.put("opType", logReq.opType);
			body.put("resultCode", logReq.resultCode);
			body.put("resultInfo", logReq.resultInfo);
			body.put("wlanacname", logReq.wlanacname);
			body.put("wlanapmac", logReq.wlanapmac);
			body.put("mac", logReq.mac);
			body.put("req_date", logReq.req_date);
			body.put("os_type", logReq.osType);
			JSONObject root = new JSONObject();
			root.put("head", head);
			root.put("body", body);
			params = root.toString();
		} catch (JSONException e) {
			if(Constants.DEBUG){
				e.printStackTrace();
			}
			params = "";
		}
		// Goes to the static urlstr, not to a per-call URL.
		String rtn = BaseHandler.doUploadErr(urlstr, params, timeout);
		String flag = "";
		try {
			// An empty or non-JSON reply, or one without head.retflag, lands in the catch and
			// leaves flag empty.
			JSONObject json = new JSONObject(rtn);
			flag = json.getJSONObject("head").getString("retflag");
			json.getJSONObject("head").getString("reason");
		} catch (Exception e) {
			if(Constants.DEBUG){
				e.printStackTrace();
			}
		}
		return flag;
	}
	
	/**
	 * Expects resp to have a head. The reason is copied up from it, then the whole object is
	 * serialized with fastjson into msg.obj as a JSON string, with retCode as msg.what. If
	 * serialization throws, obj carries the exception message instead, so receivers must accept
	 * either form.
	 */
	protected void callBack(Resp resp, int retCode, Handler handler) {
		resp.setReason(resp.getHead().getReason());
		Message msg = handler.obtainMessage();
		msg.what = retCode;
		try {
			msg.obj = JSON.toJSONString(resp);
		} catch (Exception e) {
			if(Constants.DEBUG){
				e.printStackTrace();
			}
			msg.obj = "" + e.getMessage();
		}
		handler.sendMessage(msg);
	}

	@Deprecated
	protected void wrapDebugInfo(Resp resp, String req) {
	}
	
	
	// Posts params to urlstr; a network failure is recorded and uploaded in the background.
	public String postAndReport(String urlstr, String params,int timeout, String custCode, int errorAction, EV errorEvent){
		HttpURLConnection conn = null;
		// os and is stay null until the matching stream is opened, and os is not reset after
		// close. On failure they therefore show how far the exchange got when passed to
		// buildError.
		OutputStream os = null;
		InputStream is = null;
		StringBuilder rs = new StringBuilder();
		try{
			URL url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(timeout > 0 ? timeout : 5000);
			conn.setReadTimeout(timeout > 0 ? timeout : 5000);
			conn.setRequestMethod(METHOD_POST);
			conn.setDoOutput(true);
			conn.connect();
			os = conn.getOutputStream();
			os.write(params.getBytes());
			os.flush();
			os.close();
			is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				rs.append(line);
				DebugLog.info(TAG, line);
			}
		}catch(Exception e){
			if(Constants.DEBUG){
				e.printStackTrace();
			}
			final EV event = Constants.ErrorReporter.buildError(e, errorAction, custCode, is, os);
			TaskExecutor.execute(new Runnable(){
				private BaseHandler owner;
				@Override
				public void run() {
					// The upload runs on the TaskExecutor pool so the caller is not blocked. A
					// retflag of "0" means the server accepted it; anything else, including an
					// empty reply, keeps the event in ErrorStore.
					String retcode = uploadLog(event, 5000);
					if ("0".equals(retcode)) {
						
					} else {
						ErrorStore.addError(event);
					}
				}});
		}finally{
			if(conn!=null){
				try{
					conn.disconnect();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		// On failure this is whatever was read before the exception, usually empty, which callers
		// treat as no response.
		return rs.toString();
	}

	/**
	 * Empty default; each subclass supplies the actual request flow.
	 */
	@Override
	public void run() {
	}
}
