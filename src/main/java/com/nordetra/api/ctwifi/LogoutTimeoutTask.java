package com.nordetra.api.ctwifi;

import java.util.TimerTask;

/**
 * Reports a log-off that outlasts logout's timeout as failed (102).
 */
class LogoutTimeoutTask extends TimerTask {
	private final CtWifiApi api;

	LogoutTimeoutTask(CtWifiApi api) {
		this.api = api;
	}

	@Override
	public void run() {
		CtWifiApi.ListenerProxy listener = api.listener;
		if (listener != null)
			listener.onLogoutStatusMessage(102);
	}
}
