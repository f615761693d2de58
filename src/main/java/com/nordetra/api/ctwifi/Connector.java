package com.nordetra.api.ctwifi;

/**
 * A portal log-on driven by CtWifiApi. Results go to the listener the connector was built with.
 */
interface Connector {
	/** Starts a log-on; returns 0 when it has started, else a code for getStatusMessage. */
	int connect(String ssid, String account, String password);

	void disconnect();

	void cancel();

	/** 0 idle, 1 logging on, 2 logged on. */
	int getState();

	String getAccount();

	String getStatusMessage(int code);

	/** The session length the portal granted, in ms, or -1 when it gave none. */
	int getSessionMillis();
}
