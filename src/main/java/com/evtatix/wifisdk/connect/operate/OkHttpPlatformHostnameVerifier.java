/*
 * Checks a hostname against the TLS session's certificate by handing the check to the platform's
 * default HttpsURLConnection verifier.
 */
package com.evtatix.wifisdk.connect.operate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
* 使用系统默认的HOST校验
* */
class OkHttpPlatformHostnameVerifier implements HostnameVerifier {
 /**
  * Captured once per instance, so a default replaced later through
  * HttpsURLConnection.setDefaultHostnameVerifier does not affect this verifier.
  */
 private final HostnameVerifier delegate = HttpsURLConnection.getDefaultHostnameVerifier();
 OkHttpPlatformHostnameVerifier() { }
 public boolean verify(String hostname, SSLSession session) {
     return delegate.verify(hostname, session);
 }
}
