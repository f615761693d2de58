/*
 * Hostname check for NetConnection's OkHttp client that hands every verification to
 * HttpsURLConnection's default verifier, read at call time.
 */
package com.evtatix.wifisdk.sdknet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class PlatformHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(final String hostname, final SSLSession session) {
        // Verify hostnames with the platform's default verifier.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
