/*
 * Wraps a Wi-Fi dialer connector behind a licence check and exposes login, logout and session
 * timing to a caller-supplied listener. init must run first: it builds the licence manager, the
 * connector and a ListenerProxy, and login returns 10001 without it. login checks the account
 * format, arms an optional timeout timer and hands off to the connector, whose callbacks come back
 * through the proxy. On a successful login the proxy records the start time, saves a login record
 * to shared preferences and schedules a connectivity probe every minute that reports a lost
 * connection when it fails. logout and release cancel these timers, and release clears the
 * references so init can run again.
 */
package com.nordetra.api.ctwifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CtWifiApi {
	/**
	 * Callbacks the API forwards to the caller; ListenerProxy updates session state and filters
	 * some of them by licence state before they arrive.
	 */
	public interface IDialerListener {
		void onLicenceStateMessage(int code);

		void onLoginResult(int code);

		void onLoginStatusMessage(int retryCount, int maxRetryCount, int code);

		void onLogoutStatusMessage(int code);

		void onConnectionLost();
	}

	/**
	 * Does nothing before init or after release, because connector is null then.
	 */
	final void cancelConnector() {
		if (connector != null)
			connector.cancel();
	}

	/**
	 * Uses the literal preferences file "LASTLOGININFO"; logout reads this flag as an alternative
	 * to isLogined(), so a session can still be closed when no in-memory start time exists. commit
	 * writes synchronously.
	 */
	private void saveLoginState(boolean loginState) {
		SharedPreferences lastLoginInfo = context.getSharedPreferences("LASTLOGININFO", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = lastLoginInfo.edit();
		editor.putBoolean(LASTLOGIN_STATE, loginState);
		editor.commit();
	}

	/**
	 * Sits between the connector and the caller's listener. It updates this API's session fields
	 * before forwarding, and drops the connection-lost, login-result and login-status callbacks
	 * while the licence is missing, invalid or expired.
	 */
	class ListenerProxy implements IDialerListener {
		private IDialerListener delegate;

		public ListenerProxy(IDialerListener delegate) {
			this.delegate = delegate;
		}

		@Override
		public void onConnectionLost() {
			// Session timing is reset before the licence check, so getLoginTime and getTimeLeft
			// return -1 even when the callback itself is suppressed.
			loginStartMillis = -1;
			timeLeftBaseMillis = -1;
			if (delegate != null && licence != null && licence.isValid() && !licence.isExpired())
				delegate.onConnectionLost();
		}

		@Override
		public void onLicenceStateMessage(int code) {
			if (delegate != null)
				delegate.onLicenceStateMessage(code);
		}

		@Override
		public void onLoginResult(int code) {
			// Without a usable licence, results are dropped entirely: no timeout cancellation, no
			// persistence and no caller notification.
			if (licence == null || !licence.isValid() || licence.isExpired())
				return;

			cancelTimeoutTimer();
			// Started with the proxy and the code for every licensed result, success or failure.
			new LoginResultThread(this, code).start();
			switch (code) {
			case LOGIN_SUCCESS:
				// isLogined, getLoginTime and getTimeLeft all depend on this timestamp. It must be
				// set before saveLoginRecord, which stores it.
				loginStartMillis = System.currentTimeMillis();
				// Any earlier probe is cancelled first so only one runs per session. The first
				// probe runs after 500 ms and then every 60 s, and nothing is scheduled once
				// release has cleared timer.
				if (periodicCheckEnabled) {
					if (connectionCheckTask != null) {
						connectionCheckTask.cancel();
					}
					connectionCheckTask = new ConnectionCheckTask();
					if (timer != null)
						timer.schedule(connectionCheckTask, 500, 60000);
				}

				saveLoginState(true);
				saveLoginRecord();
				if (delegate != null) {
					delegate.onLoginResult(code);
					// Success is forwarded even if a result was already sent. Failures below reach
					// the caller only once per attempt, until login, logout or release clears the
					// flag.
					loginResultSent = true;
				}

				cancelTimeoutTimer();
				break;
			default:
				if (delegate != null && !loginResultSent) {
					delegate.onLoginResult(code);
					loginResultSent = true;
				}
				cancelTimeoutTimer();
				break;
			}
		}

		@Override
		public void onLoginStatusMessage(int retryCount, int maxRetryCount, int code) {
			if (delegate != null && licence != null && licence.isValid() && !licence.isExpired())
				delegate.onLoginStatusMessage(retryCount, maxRetryCount, code);
		}

		@Override
		public void onLogoutStatusMessage(int code) {
			// Setting the flag stops a late failure result from the login attempt from reaching
			// the caller once logout has begun.
			loginResultSent = true;
			cancelTimeoutTimer();

			// Only code 101 clears the stored login flag; any other logout code leaves it
			// unchanged.
			if (code == 101) {
				saveLoginState(false);
			}
			if (delegate != null)
				delegate.onLogoutStatusMessage(code);
		}
	}

	/**
	 * Runs on the shared timer. Any status other than 200 counts as a lost connection: the task
	 * cancels itself, drops its reference and notifies the proxy. A 200 refreshes the stored login
	 * record so the saved duration keeps pace with the session.
	 */
	private class ConnectionCheckTask extends TimerTask {
		@Override
		public void run() {
			if (listener == null || licence == null || !licence.isValid() || licence.isExpired())
				return;

			// one retry when the first probe got no response at all
			HttpClient.HttpResponse resp = httpClient.get("http://www.apple.com/library/test/success.html", true);
			int status = resp.getStatusCode();
			resp.close();
			if (status == -1) {
				resp = httpClient.get("http://www.apple.com/library/test/success.html", true);
				status = resp.getStatusCode();
				resp.close();
			}
			if (status != 200) {
				this.cancel();
				connectionCheckTask = null;
				if (listener != null)
					listener.onConnectionLost();
			} else {
				saveLoginRecord();
			}
		}
	}

	public static final int LOGIN_SUCCESS = 0;
	public static final int LOGIN_FAILED_CONNECTED = 10020;
	public static final String LASTLOGININFO = "lastLoginInfo";
	public static final String LASTLOGIN_LOGINTIME = "LOGINTIME";
	public static final String LASTLOGIN_DURATION = "lastduration";
	public static final String LASTLOGIN_ACCOUNT = "lastaccount";
	public static final String LASTLOGIN_LASTFLUX = "lastflux";
	public static final String LASTLOGIN_STATE = "LOGINSTATE";
	private Timer timer;
	/**
	 * Holds at most one probe. It is replaced on each successful login and cancelled by login,
	 * logout, release, or the task itself on failure.
	 */
	private TimerTask connectionCheckTask;
	private boolean periodicCheckEnabled = true;
	ListenerProxy listener;
	LicenceManager licence;
	Context context;
	/**
	 * -1 means no active session; otherwise it holds the wall-clock milliseconds of the last
	 * successful login.
	 */
	long loginStartMillis = -1;
	/**
	 * Together with timeLeftBaseMillis, cached on the first getTimeLeft call after a login so
	 * later calls count down without asking the connector again.
	 */
	private int sessionMillis = -1;
	private long timeLeftBaseMillis = -1;
	Connector connector;
	private boolean initialized = false;
	boolean loginResultSent = false;
	/**
	 * Separate from timer. It holds one login or logout timeout at a time and is cancelled and
	 * cleared when a result or logout status arrives.
	 */
	private Timer timeoutTimer = null;
	private HttpClient httpClient = new HttpClient("CDMA+WLAN", 5000, 5000, false);

	public static final String SP_NAME = "NORDETRA_CTWIFI";
	public static final String SP_NAME_KEY = "LAST_LOGIN_INFO";
	public static final String SP_NAME_ACCOUNT = "LAST_LOGIN_ACCOUNT";
	public static final String SP_NAME_PWD = "LAST_LOGIN_PWD";

	private void cancelTimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	/**
	 * Needs a context and a connector, so it works only between init and release. Each successful
	 * login and each successful probe overwrites the previous record.
	 */
	private void saveLoginRecord() {
		SharedPreferences lastLoginInfo = context.getSharedPreferences("LASTLOGININFO", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = lastLoginInfo.edit();
		String loginTime = String.valueOf(loginStartMillis);
		editor.putString(LASTLOGIN_LOGINTIME, loginTime);
		editor.putString(LASTLOGIN_DURATION, String.valueOf(getLoginTime() / 1000));
		editor.putString(LASTLOGIN_ACCOUNT, connector.getAccount());
		editor.putString(LASTLOGIN_LASTFLUX, "0");
		editor.commit();
	}

	/**
	 * The anchors make find match the whole string: W6 followed by exactly ten digits, any case.
	 * For example "w61234567890" matches and "W6123" does not. login rejects null and empty
	 * accounts before this call.
	 */
	public static boolean isTimeCard(String account) {
		String regex = "^W6[0-9]{10}$";
		Pattern pat = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher mat = pat.matcher(account);
		return mat.find();
	}

	public void cancelLogin() {
		if (connector != null)
			connector.cancel();
	}

	/**
	 * Returns 0 before init; otherwise it returns the connector's own state code.
	 */
	public int checkWifiStatus() {
		if (connector != null) {
			return connector.getState();
		} else {
			Log.e("NORDETRA", "Please init Wifi first");
			return 0;
		}
	}

	public int getLoginTime() {
		// Whole seconds since login, or -1 with no session. For example, a login 90 500 ms ago
		// gives 90.
		return loginStartMillis > 0 ? (int) (System.currentTimeMillis() - loginStartMillis) / 1000 : -1;
	}

	public String getStatusMsg(int code) {
		// Returns null before init or without a usable licence; otherwise the connector's text for
		// the code.
		if (!initialized || licence == null || !licence.isValid() || licence.isExpired())
			return null;

		return connector.getStatusMessage(code);
	}

	/**
	 * The first call after a login asks the connector for the session length and returns it in
	 * seconds. Later calls subtract the time since that first call, floored at 0. Example: 3 600
	 * 000 ms checked 60 000 ms later leaves 3 540 000 ms, so 3540. If the connector gave -1, later
	 * calls keep returning -1.
	 */
	public int getTimeLeft() {
		int val = -1;
		if (loginStartMillis == -1 || !licence.isValid() || licence.isExpired())
			return -1;

		if (timeLeftBaseMillis == -1) {
			timeLeftBaseMillis = System.currentTimeMillis();
			sessionMillis = connector.getSessionMillis();
			val = sessionMillis / 1000;
		} else if (sessionMillis != -1) {
			val = sessionMillis - (int) (System.currentTimeMillis() - timeLeftBaseMillis);
			val = val > 0 ? val / 1000 : 0;
		}
		return val;
	}

	/**
	 * Repeat calls are ignored until release. The application context is kept rather than the
	 * caller's. Licence problems go to the listener as codes 54 or 55, because the proxy does not
	 * filter licence messages. Any setup exception is rethrown as a RuntimeException.
	 */
	public void init(Context context, IDialerListener listener) {
		if (initialized)
			return;

		initialized = true;
		this.context = context.getApplicationContext();
		loginResultSent = false;

		try {
			this.listener = new ListenerProxy(listener);
			timer = new Timer();
			licence = new LicenceManager(this.context);
			connector = new WifiConnector(this.context, licence, this.listener);
			if (!licence.isValid()) {
				this.listener.onLicenceStateMessage(54);
			} else if (licence.isExpired()) {
				this.listener.onLicenceStateMessage(55);
			}
		} catch (Exception e) {
			throw new RuntimeException("licence file ‘ctwifiapi.lic’ not found in asset.", e);
		}
	}

	public boolean isLogined() {
		return loginStartMillis != -1;
	}

	public int login(String account, String password, int timeoutSeconds) {
		if (!initialized)
			return 10001;

		// The probe is cancelled before the account check, so a rejected attempt still stops
		// monitoring the previous session.
		loginResultSent = false;
		if (connectionCheckTask != null) {
			connectionCheckTask.cancel();
			connectionCheckTask = null;
		}
		if (TextUtils.isEmpty(account) || !isTimeCard(account)) {
			return 10002;
		}

		if (licence != null && licence.isValid() && !licence.isExpired()) {
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
				timeoutTimer = null;
			}
			// The timeout is in seconds, and zero or less arms no task; for example, 30 schedules
			// the task at 30 000 ms.
			if (timeoutSeconds > 0) {
				LoginTimeoutTask loginTimeoutTask = new LoginTimeoutTask(this);
				if (timeoutTimer == null) {
					timeoutTimer = new Timer();
				}
				timeoutTimer.schedule(loginTimeoutTask, timeoutSeconds * 1000);
			}
			return connector.connect("ChinaNet", account, password);
		}
		// Without a usable licence no connection is attempted and 0 is returned.
		return 0;
	}

	public void logout(int timeoutSeconds) {
		if (!initialized)
			return;

		loginResultSent = false;
		// The timeout task is armed before the checks below, so it stays scheduled even when
		// logout returns early.
		cancelTimeoutTimer();
		if (timeoutSeconds > 0) {
			LogoutTimeoutTask logoutTimeoutTask = new LogoutTimeoutTask(this);
			if (timeoutTimer == null) {
				timeoutTimer = new Timer();
			}
			timeoutTimer.schedule(logoutTimeoutTask, timeoutSeconds * 1000);
		}
		SharedPreferences sp = context.getSharedPreferences("LASTLOGININFO", Context.MODE_PRIVATE);
		// && binds tighter than ||: logout returns when neither the stored flag nor an in-memory
		// session exists, or when the licence is invalid or expired.
		if (!sp.getBoolean(LASTLOGIN_STATE, false) && !isLogined() || !licence.isValid() || licence.isExpired()) {
			return;
		}

		if (connectionCheckTask != null)
			connectionCheckTask.cancel();
		String account = connector.getAccount();
		long time = loginStartMillis;
		// Falls back to the stored account and start time when the connector has no account or the
		// in-memory session is gone, as in a fresh instance.
		if (connector.getAccount() == null || time == -1) {
			account = sp.getString(LASTLOGIN_ACCOUNT, "");
			time = Long.valueOf(sp.getString(LASTLOGIN_LOGINTIME, "-1"));
		}
		// With no in-memory session getLoginTime gives -1, and -1 / 1000 in integer division is 0,
		// so 0 is reported as the duration.
		licence.report(1, 0, String.valueOf(time / 1000), account, String.valueOf(getLoginTime() / 1000), "0", null, null, null, null);
		connector.disconnect();
		// Session fields are cleared here without waiting for the logout callback.
		loginStartMillis = -1;
		timeLeftBaseMillis = -1;
		return;
	}

	/**
	 * Stops both timers (Timer.cancel discards their pending tasks) and drops the licence,
	 * connector, listener and context, so init will run again. The session timing fields are left
	 * unchanged.
	 */
	public void release() {
		if (!initialized)
			return;

		if (connectionCheckTask != null) {
			connectionCheckTask.cancel();
			connectionCheckTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		loginResultSent = false;
		licence = null;
		connector = null;
		initialized = false;
		listener = null;
		context = null;
	}

	public void setDebug(boolean isDebug) {
		NordetraLog.setEnabled(isDebug);
	}
}
