package com.evtatix.wifisdk.connect.operate;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class PlatformTrustManager implements X509TrustManager {

  PlatformTrustManager() {
  }

  public void checkClientTrusted(X509Certificate certs[], String authType) {
  }

  public void checkServerTrusted(X509Certificate certs[], String authType) throws CertificateException {
    new ValidatingTrustManager().checkServerTrusted(certs, authType);
  }

  public X509Certificate[] getAcceptedIssuers() {
    return null;
  }
}
