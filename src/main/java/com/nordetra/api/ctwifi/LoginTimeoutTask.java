package com.nordetra.api.ctwifi;

import java.util.TimerTask;

/**
 * Ends a log-on that outlasts login's timeout: cancels it and reports LOGIN_TIMEOUT as its result.
 */
class LoginTimeoutTask extends TimerTask {
	private final CtWifiApi api;

	LoginTimeoutTask(CtWifiApi api) {
		this.api = api;
	}

	@Override
	public void run() {
		api.cancelConnector();
		CtWifiApi.ListenerProxy listener = api.listener;
		if (listener != null)
			listener.onLoginResult(WifiConnector.LOGIN_TIMEOUT);
	}
}
