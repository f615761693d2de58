package com.evtatix.wifisdk.connect;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Https相关的类
 *
 */
class PlatformHostnameVerifier implements HostnameVerifier {
    final HttpClient owner;

    PlatformHostnameVerifier(HttpClient owner) {
        this.owner = owner;
    }

    /**
     * Defers to the platform default verifier, so a hostname mismatch is rejected.
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
