/*
 * Base for portal Wi-Fi login handlers. Subclasses do the work in login and logout and report
 * progress through dispatchStart, postLoginResult and postLogoutResult. Each of these queues a
 * message to a Handler bound to the main looper, which turns message codes 0, 1 and 2 into
 * onStart, onLoginResult and onLogoutResult on the current listener. Results posted this way reach
 * the listener on the main thread, whatever thread did the work, and a null exception means
 * success.
 */
package com.sysaren.linkme.lib.biswifi.third.fengchuan;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public abstract class AbstractWifiAp implements WifiApEvents {
	protected Context			appContext;
	protected WifiApEvents.Listener listener				= WifiApEvents.Listener.EMPTY;
	
	private boolean				debug	= true;	
	/**
	 * Messages from any thread are handled in order on the main thread, so an onStart queued
	 * before a result is delivered before it.
	 */
	protected Handler			handler	= new Handler(Looper.getMainLooper()) {

											@Override
											public void handleMessage(
													Message msg) {
												switch (msg.what) {
												case 1:
													listener.onLoginResult((ErrorCodeException) msg.obj);
													break;
												case 2:
													listener.onLogoutResult((ErrorCodeException) msg.obj);
													break;
												case 0:
													listener.onStart();
													break;
												}
											}

										};

	public AbstractWifiAp(Context context) {
		// Keeps the application context, so the instance does not hold a shorter-lived context
		// such as an Activity.
		this.appContext = context.getApplicationContext();
	}
	
	public void dispatchStart() {
		Message msg = handler.obtainMessage(0);
		handler.sendMessage(msg);
	}

	/**
	 * Default for subclasses without a portal login: it reports an ErrorCodeException wrapping
	 * UnsupportedOperationException, calling the listener directly on the caller's thread.
	 */
	public void login(AuthCredentials creds) {
		listener.onLoginResult(new ErrorCodeException(new UnsupportedOperationException()));
	}
	
	
	/**
	 * Default logout drops the current Wi-Fi connection through WifiManager and then posts success
	 * (null).
	 */
	public void logout(LogoutRequest request) {
		((WifiManager)appContext.getSystemService(Context.WIFI_SERVICE)).disconnect();
		postLogoutResult(null);
	}

	public void setListener(WifiApEvents.Listener listener) {
		// Null is replaced by the no-op listener, so the handler can call the listener without
		// checks.
		this.listener = listener != null ? listener : WifiApEvents.Listener.EMPTY;
	}
	
	public void postLoginResult(ErrorCodeException e) {
		Message msg = handler.obtainMessage(1, e);
		handler.sendMessage(msg);
	}
	
	protected void logDebug(String message) {
		if(debug) {
			Log.d("WifiAp", message);
		}
	}

	protected void logError(String message, Throwable error) {
		Log.e("WifiAp", message, error);
	}
	
	protected void logException(Throwable error) {
		logError(error.getMessage(), error);
	}

	public void postLogoutResult(ErrorCodeException e) {
		Message msg = handler.obtainMessage(2, e);
		handler.sendMessage(msg);
	}
}
