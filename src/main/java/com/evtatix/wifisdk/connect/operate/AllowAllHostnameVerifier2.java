package com.evtatix.wifisdk.connect.operate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class AllowAllHostnameVerifier2 implements HostnameVerifier {
	AllowAllHostnameVerifier2() {
	}

	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
