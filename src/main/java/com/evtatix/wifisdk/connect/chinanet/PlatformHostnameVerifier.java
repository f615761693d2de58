/*
 * Checks a TLS host name by delegating each call to the platform default verifier from
 * HttpsURLConnection, keeping standard host name matching.
 */
package com.evtatix.wifisdk.connect.chinanet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class PlatformHostnameVerifier implements HostnameVerifier {
    final PortalHttpClient client;

    PlatformHostnameVerifier(PortalHttpClient client) {
        this.client = client;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
