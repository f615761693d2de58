package com.nordetra.api.ctwifi;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Logs a time card on to the ChinaNet portal, WISPr style, on a thread of its own: a plain http
 * probe is redirected to the portal, whose WISPAccessGatewayParam Redirect (MessageType 100) names
 * the LoginURL; the card is posted there, and the AuthenticationReply (120) gives ResponseCode 50
 * and the LogoffURL on success. Log-off reads the LogoffReply (130, 150 = logged off). Results go
 * to the listener: onLoginStatusMessage per try, then onLoginResult (0 or a code below, or the
 * portal's ResponseCode); onLogoutStatusMessage 101 or 102.
 */
class WifiConnector implements Connector {
	static final int LOGIN_TIMEOUT = 10003;
	static final int NO_PORTAL = 10004;
	static final int NO_RESPONSE = 10005;

	/** The page CtWifiApi probes the connection with; the portal redirects it. */
	private static final String PROBE_URL = "http://www.apple.com/library/test/success.html";
	/** Time cards log on in this realm. */
	private static final String REALM = "@wlan.sck.chntel.com";
	private static final String SP_LOGOFF_URL = "LOGOFF_URL";
	private static final int MAX_TRIES = 3;

	private final Context context;
	private final LicenceManager licence;
	private final CtWifiApi.IDialerListener listener;
	private final HttpClient httpClient = new HttpClient("CDMA+WLAN", 10000, 10000, false);
	private volatile int state = 0;
	private volatile boolean cancelled;
	private volatile Thread logonThread;
	private String account;
	private String logoffUrl;

	WifiConnector(Context context, LicenceManager licence, CtWifiApi.IDialerListener listener) {
		this.context = context;
		this.licence = licence;
		this.listener = listener;
	}

	@Override
	public synchronized int connect(String ssid, final String account, final String password) {
		if (state == 1)
			return CtWifiApi.LOGIN_FAILED_CONNECTED;
		state = 1;
		cancelled = false;
		this.account = account;
		NordetraLog.debug("NORDETRA", "log on " + ssid);
		logonThread = new Thread("NordetraLogon") {
			@Override
			public void run() {
				finish(logon(account, password));
			}
		};
		logonThread.start();
		return 0;
	}

	private int logon(String account, String password) {
		String url = PROBE_URL;
		HttpClient.HttpResponse resp = httpClient.get(url, true);
		// follows the redirects by hand until a page carries the gateway's Redirect message
		for (int hops = 0; hops < 5 && !stale(); hops++) {
			int status = resp.getStatusCode();
			String location = resp.getHeader("Location");
			String xml = gatewayXml(resp.getBody());
			resp.close();
			if (xml != null && "100".equals(tag(xml, "MessageType")))
				return tag(xml, "LoginURL") == null ? NO_PORTAL : post(tag(xml, "LoginURL"), account, password);
			if (status == -1)
				return NO_RESPONSE;
			if (status == 200 && hops == 0)
				return CtWifiApi.LOGIN_FAILED_CONNECTED;
			if (status < 300 || status > 399 || location == null)
				return NO_PORTAL;
			try {
				url = new URL(new URL(url), location).toString();
			} catch (Exception e) {
				return NO_PORTAL;
			}
			resp = httpClient.get(url, true);
		}
		resp.close();
		return NO_PORTAL;
	}

	/** Tries again only when the portal gave no reply. */
	private int post(String loginUrl, String account, String password) {
		String form = "UserName=" + enc(account + REALM) + "&Password=" + enc(password)
				+ "&button=Login&FNAME=0&OriginatingServer=" + enc(PROBE_URL);
		for (int i = 1; i <= MAX_TRIES && !stale(); i++) {
			HttpClient.HttpResponse resp = httpClient.post(loginUrl, form);
			String xml = gatewayXml(resp.getBody());
			resp.close();
			int code = xml != null && "120".equals(tag(xml, "MessageType")) ? toInt(tag(xml, "ResponseCode")) : NO_RESPONSE;
			listener.onLoginStatusMessage(i, MAX_TRIES, code);
			if (code == 50) {
				logoffUrl = tag(xml, "LogoffURL");
				prefs().edit().putString(SP_LOGOFF_URL, logoffUrl).commit();
				return CtWifiApi.LOGIN_SUCCESS;
			}
			if (code != NO_RESPONSE)
				return code;
		}
		return NO_RESPONSE;
	}

	/** A cancelled log-on reports nothing. */
	private void finish(int code) {
		synchronized (this) {
			if (cancelled || stale())
				return;
			state = code == CtWifiApi.LOGIN_SUCCESS ? 2 : 0;
		}
		if (code == CtWifiApi.LOGIN_SUCCESS)
			licence.report(0, 0, String.valueOf(System.currentTimeMillis() / 1000), account, "0", "0");
		listener.onLoginResult(code);
	}

	/** Whether this thread's log-on was cancelled or replaced by a later one. */
	private boolean stale() {
		return Thread.currentThread() != logonThread;
	}

	@Override
	public void disconnect() {
		cancel();
		final String url = logoffUrl != null ? logoffUrl : prefs().getString(SP_LOGOFF_URL, null);
		new Thread("NordetraLogoff") {
			@Override
			public void run() {
				int code = 102;
				if (url != null) {
					HttpClient.HttpResponse resp = httpClient.get(url, true);
					String xml = gatewayXml(resp.getBody());
					resp.close();
					if (xml != null && "130".equals(tag(xml, "MessageType")) && "150".equals(tag(xml, "ResponseCode"))) {
						code = 101;
						logoffUrl = null;
						prefs().edit().remove(SP_LOGOFF_URL).commit();
					}
				}
				state = 0;
				listener.onLogoutStatusMessage(code);
			}
		}.start();
	}

	@Override
	public synchronized void cancel() {
		if (state == 1) {
			cancelled = true;
			logonThread = null;
			state = 0;
		}
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public String getAccount() {
		return account;
	}

	@Override
	public String getStatusMessage(int code) {
		switch (code) {
		case CtWifiApi.LOGIN_SUCCESS:
			return "login success";
		case 10001:
			return "not initialised";
		case 10002:
			return "not a time card account";
		case LOGIN_TIMEOUT:
			return "login timeout";
		case NO_PORTAL:
			return "no ChinaNet portal found";
		case NO_RESPONSE:
			return "no response from the network";
		case CtWifiApi.LOGIN_FAILED_CONNECTED:
			return "already connected";
		case 100:
			return "login rejected";
		case 102:
			return "authentication server error";
		case 105:
			return "network administrator error";
		case 255:
			return "access gateway error";
		default:
			return "error " + code;
		}
	}

	/** The portal grants no fixed session length. */
	@Override
	public int getSessionMillis() {
		return -1;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(CtWifiApi.SP_NAME, Context.MODE_PRIVATE);
	}

	private static String gatewayXml(String body) {
		if (body == null)
			return null;
		Matcher m = Pattern.compile("<WISPAccessGatewayParam[\\s\\S]*?</WISPAccessGatewayParam>").matcher(body);
		return m.find() ? m.group() : null;
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">\\s*(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?\\s*</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).replace("&amp;", "&") : null;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return NO_RESPONSE;
		}
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
