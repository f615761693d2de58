/*
 * Performs a login request on a worker thread and reports its outcome to a UI Handler. run posts
 * the parameters and parses the reply into a Resp. On a retflag of "0" it broadcasts the logged-in
 * action, saves the customer code and AC name, and starts the WiFi status service if it is not
 * running. Any other outcome, including no parseable reply, is reported in the background as an
 * error event with action 1. callBack is invoked from a finally block with the parsed retflag, or
 * 1000 when none could be read.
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
import com.chinamobile.app.lib.util.SettingUtility;
import com.chinamobile.app.lib.util.NetUtil;

import java.util.HashMap;

public final class LoggedInHandler extends BaseHandler {

	private static String TAG = "";
	private EV errorEvent = null;
	private int timeout = 5000;
	private static BS app = null;

	public LoggedInHandler(BS app, Handler callbackHandler, String urlstr, String params,
			HashMap<String, String> apParamsMap, String custCode, Context context, int timeout) {
		super(app, context, urlstr);

		this.callbackHandler = callbackHandler;
		this.urlstr = urlstr;
		this.params = params;
		this.apParamsMap = apParamsMap;
		this.custCode = custCode;
		// Assigns this class's own static ctx, which hides the one in BaseHandler; the static
		// helpers below read this one.
		ctx = context;
		this.timeout = timeout;
		this.errorEvent = new EV();
	}

	private String result;
	private Resp response = null;
	private Handler callbackHandler;
	private String params;
	private String custCode;
	/**
	 * Fallback code kept when the reply has no retflag that parses as an integer.
	 */
	private int retCode = 1000;

	private String urlstr;
	private HashMap<String, String> apParamsMap;
	private static Context ctx;
	// Builds the portal auth URL from the AP parameters and sends it.
	@SuppressWarnings("unused")
	private static void sendAuthRedirect(String sessionId, String custCode, HashMap<String, String> apParams) {
		String redirectUrl = "http://" + apParams.get("") + "/portal/auth";
		redirectUrl += ("" + apParams.get(""));
		redirectUrl += ("&ssid=" + apParams.get("ssid"));
		redirectUrl += ("&apmac=" + apParams.get("apmac"));
		redirectUrl += ("&apsn=null");
		redirectUrl += ("&token=" + apParams.get("token"));
		// Reads IP and MAC through the static ctx, so a handler must have been constructed first.
		redirectUrl += ("&wlanuserip=" + Constants.DeviceInfo.getIpAddress(ctx));
		redirectUrl += ("&wlanusermac=" + Constants.DeviceInfo.getMacAddress(ctx));
		redirectUrl += ("&retflag=" + "0");
		redirectUrl += ("&sessionid=" + sessionId);
		redirectUrl += ("&custcode=" + custCode);
		redirectUrl += ("&wlanuserfirsturl=" + apParams.get("wlanuserfirsturl"));
		NetUtil.fetchContent(redirectUrl);
	}

	private void startCheckOnline() {
		String serviceName = WifiStatusService.className;
		// Starts the service only when no running service has its class name, as checked by
		// isServiceRunning.
		if (isServiceRunning(ctx, serviceName)) {

		} else {
			Intent _intent = new Intent(ctx, WifiStatusService.class);
			ctx.startService(_intent);
		}
	}

	private static void sendLoggedBroadcast() {
		DebugLog.info(TAG, "============> .sendMsg");
		Intent _intent = new Intent();
		_intent.setAction("cn.10086.wifi.message.logged");
		ctx.sendBroadcast(_intent);
	}

	/**
	 * Unlike startCheckOnline, starts the service without checking whether it already runs.
	 */
	private static void startMonitorService() {
		Intent _intent = new Intent(ctx, WifiStatusService.class);
		ctx.startService(_intent);
	}

	@Override
	public final void run() {
		try {
			if (Constants.DEBUG) {
				System.out.println("");
			}
			// Action code 1 tags login failures. On a network error, postAndReport has already
			// queued the failure report and returns an empty or partial string.
			result = postAndReport(urlstr, params, timeout, custCode, 1, errorEvent);

			try {
				// An empty or malformed result either yields null or throws, and both end in the
				// fallback below.
				response = JSON.parseObject(result, Resp.class);
				if (Constants.DEBUG) {
					System.out.println("" + response.toString());
				}
			} catch (Exception e) {
				if(Constants.DEBUG){
					e.printStackTrace();
				}
			}

			if (response == null) {
				response = new Resp();
				// The fallback response carries retCode, still 1000, as its retflag.
				response.getHead().setRetflag(String.valueOf(retCode));
				response.getHead().setReason("访问平台超时!");
				wrapDebugInfo(response, params);
			} else {
				try {
					// Parsed before the success check, so a reply of "0" sets retCode to 0 and
					// suppresses the error report below. A non-numeric retflag throws here, skips
					// the branches and leaves retCode at 1000.
					retCode = Integer.parseInt(response.getHead().getRetflag());
					if ("0".equals(response.getHead().getRetflag())) {

						DebugLog.info(TAG, "============> .sendMsg");
						Intent _intent = new Intent();
						_intent.setAction("cn.10086.wifi.message.logged");
						ctx.sendBroadcast(_intent);

						SettingUtility.setUserInfo(custCode);
						String serviceName = WifiStatusService.className;
						if (isServiceRunning(ctx, serviceName)) {

						} else {
							Intent _intent2 = new Intent(ctx, WifiStatusService.class);
							ctx.startService(_intent2);
						}
						SettingUtility.setWlanacname(apParamsMap.get("wlanacname"));

					} else if ("1".equals(response.getHead().getRetflag())) {
						if ("".equalsIgnoreCase(response.getHead().getResultCode())) {
						}
					} else {
						response.getHead().getRetflag();
					}
				} catch (Exception e) {
					if(Constants.DEBUG){
						e.printStackTrace();
					}
				}
			}
			if (retCode == 0) {

			} else {
				if (Constants.ENABLED) {
					// Reports the server's retflag and reason, or the fallback values, under
					// action 1; ENABLED switches this reporting off entirely.
					final EV event = Constants.ErrorReporter.newError(1, response.getHead().getRetflag(), response.getHead().getReason(), custCode);
					TaskExecutor.execute(new Runnable(){
						private LoggedInHandler owner;
						@Override
						public void run() {
							// Keeps the event in ErrorStore unless the upload server answers with
							// retflag "0".
							String retcode = uploadLog(event, 5000);
							if ("0".equals(retcode)) {

							} else {
								ErrorStore.addError(event);
							}
						}});
				}
			}
		} catch (Exception e) {
			if(Constants.DEBUG){
				e.printStackTrace();
			}
		} finally {
			// Runs in finally, so the caller's Handler is still sent a message when an earlier
			// step throws.
			callBack(response, retCode, callbackHandler);
		}
	}
}
