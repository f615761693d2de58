package com.nordetra.api.ctwifi;

/**
 * Records a log-on result in the library's log, off the thread that delivered it.
 */
class LoginResultThread extends Thread {
	private final int code;

	LoginResultThread(CtWifiApi.IDialerListener listener, int code) {
		super("NordetraLoginResult");
		this.code = code;
	}

	@Override
	public void run() {
		NordetraLog.debug("NORDETRA", "login result " + code);
	}
}
