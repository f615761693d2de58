package com.evtatix.wifisdk.connect.operate;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllTrustManager implements X509TrustManager {

  TrustAllTrustManager() {
  }

  public void checkClientTrusted(X509Certificate certs[], String authType) {
  }

  public void checkServerTrusted(X509Certificate certs[], String authType) {
  }

  public X509Certificate[] getAcceptedIssuers() {
    return null;
  }
}
