package com.nordetra.api.ctwifi;

import android.util.Log;

/**
 * Debug log of the library. Off by default; CtWifiApi.setDebug switches it.
 */
final class NordetraLog {
	private static boolean enabled = false;

	static void setEnabled(boolean enabled) {
		NordetraLog.enabled = enabled;
	}

	static void debug(String tag, String msg) {
		if (enabled)
			Log.d(tag, msg);
	}

	static void error(String tag, String msg, Throwable t) {
		if (enabled)
			Log.e(tag, msg, t);
	}
}
