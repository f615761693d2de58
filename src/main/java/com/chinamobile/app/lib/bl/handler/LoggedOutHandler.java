/*
 * Performs a logout request on a worker thread and reports the outcome to a UI Handler. run posts
 * the parameters with action code 2 and turns an empty, unparsable or non-numeric reply into a
 * fallback Resp with retflag 1000. When the server's retflag is "0", it broadcasts the offline
 * action. Every other outcome is queued as an error event for background upload and kept in
 * ErrorStore if that upload is not accepted; the response is then passed to callBack.
 */
package com.chinamobile.app.lib.bl.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.chinamobile.app.lib.logic.DebugLog;
import com.chinamobile.app.lib.logic.ErrorStore;
import com.chinamobile.app.lib.data.BS;
import com.chinamobile.app.lib.data.EV;
import com.chinamobile.app.lib.data.Resp;
import com.chinamobile.app.lib.inter.Constants;
import com.chinamobile.app.lib.service.WifiStatusService;
import com.chinamobile.app.lib.service.threadpool.TaskExecutor;
import com.chinamobile.app.lib.util.StringUtil;

public final class LoggedOutHandler extends BaseHandler {

	private static String TAG = "";
	private EV errorEvent = null;
	private static BS app = null;
	private int timeout = 5000;
	public LoggedOutHandler(Handler callbackHandler, BS app, Context context, String urlstr,
			String params, int timeout, String custCode) {
		super(app, context, urlstr);
		this.callbackHandler = callbackHandler;
		// Sets this class's own static ctx, which the static helpers and run use for broadcasts.
		ctx = context;
		this.urlstr = urlstr;
		this.params = params;
		this.timeout = timeout;
		this.custCode = custCode;
		this.errorEvent = new EV();
	}

	private String result = null;
	private Handler callbackHandler;
	private Resp response = null;
	private int retCode = 1000;
	private String params;
	private String urlstr;
	private String custCode;
	private static Context ctx;

	/**
	 * Stops the WiFi status service only when it is found running, and swallows any exception from
	 * the lookup or the stop.
	 */
	private static void stopCheckOnline() {
		try {
			String serviceName = WifiStatusService.className;
			if (BaseHandler.isServiceRunning(ctx, serviceName)) {
				Intent _intent = new Intent(ctx, WifiStatusService.class);
				ctx.stopService(_intent);
			}
		} catch (Exception e) {
			if(Constants.DEBUG){
				e.printStackTrace();
			}
		}
	}

	private static void sendOfflineBroadcast() {
		DebugLog.info(TAG, "============> .sendMsg");
		Intent _intent = new Intent();
		_intent.setAction("cn.10086.wifi.message.offline");
		ctx.sendBroadcast(_intent);
	}
	
	@Override
	public final void run() {
		result = postAndReport(urlstr, params, timeout, custCode, 2, errorEvent);

		// An empty reply skips parsing and goes straight to the fallback with retCode 1000.
		if (!StringUtil.isNotEmpty(result)) {
			response = new Resp();
			response.getHead().setRetflag(String.valueOf(retCode));
			response.getHead().setReason("访问平台超时，返回为空");
		} else {
			try {
				response = JSON.parseObject(result, Resp.class);
			} catch (Exception e) {
				if(Constants.DEBUG){
					e.printStackTrace();
				}
			}
			if (response == null) {
				response = new Resp();
				response.getHead().setRetflag(String.valueOf(retCode));
				response.getHead().setReason("访问平台超时，返回为空");
				wrapDebugInfo(response, params);
			} else {
				try {
					// Unlike the login flow, a retflag that fails to parse replaces the parsed
					// response with the fallback. The Handler therefore only sees a retflag that
					// parsed as an integer, or the fallback 1000.
					retCode = Integer.parseInt(response.getHead().getRetflag());
					if ("0".equals(response.getHead().getRetflag())) {

						DebugLog.info(TAG, "============> .sendMsg");
						Intent _intent = new Intent();
						_intent.setAction("cn.10086.wifi.message.offline");
						ctx.sendBroadcast(_intent);

					}
				} catch (Exception e) {
					response = new Resp();
					response.getHead().setRetflag(String.valueOf(retCode));
					response.getHead().setReason("访问平台超时，返回为空");
					wrapDebugInfo(response, params);
				}
			}
		}
		if (retCode == 0) {

		} else {
			if (Constants.ENABLED) {
				// The reason is sent empty here, while the server's retflag or the fallback 1000
				// goes in as the code.
				final EV event = Constants.ErrorReporter.newError(2, response.getHead().getRetflag(), "", custCode);
				TaskExecutor.execute(new Runnable(){
					private LoggedOutHandler owner;
					@Override
					public void run() {
						String retcode = uploadLog(event, 5000);
						if ("0".equals(retcode)) {

						} else {
							ErrorStore.addError(event);
						}
					}});
			}
		}
		// Called after the report is queued rather than from a finally block, so it is reached
		// only when the steps above complete without throwing.
		callBack(response, retCode, callbackHandler);
	}
}
