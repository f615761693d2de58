/*
 * Checks a hostname against the TLS session by delegating to the platform's default
 * HttpsURLConnection verifier.
 */
package com.evtatix.wifisdk.connect.operate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class PlatformHostnameVerifier implements HostnameVerifier {
	PlatformHostnameVerifier() {
	}

	public boolean verify(String hostname, SSLSession session) {
		// Reads the default on every call, so a later replacement of the default takes effect
		// immediately.
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
