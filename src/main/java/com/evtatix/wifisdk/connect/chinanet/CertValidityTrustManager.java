/*
 * Validates a server certificate chain in two steps. It first rejects an empty chain or auth type,
 * then checks that the leaf certificate is within its validity dates. Only then does it pass the
 * whole chain to the platform's default X509 trust manager, whose verdict decides the result.
 * PortalHttpClient installs it through an SSLContext.
 */
package com.evtatix.wifisdk.connect.chinanet;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class CertValidityTrustManager implements X509TrustManager {
    final PortalHttpClient client;

    CertValidityTrustManager(PortalHttpClient client) {
        this.client = client;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String s) {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String s) throws CertificateException {
        if (chain == null || chain.length == 0)
            throw new IllegalArgumentException("parameter\u00a0is\u00a0not\u00a0used");

        if ((s == null) || (s.length() == 0)) {
            throw new IllegalArgumentException("parameter\u00a0is\u00a0not\u00a0used");
        }

        // Only chain[0], the server's own certificate, is date-checked here. Any failure, whether
        // expired or not yet valid, becomes a CertificateException with a fixed message, and the
        // cause is dropped.
        try {
            chain[0].checkValidity();
        } catch (Exception e) {
            throw new CertificateException("Certificate\u00a0not\u00a0valid\u00a0or\u00a0trusted.");
        }

        platformTrustManager().checkServerTrusted(chain, s);
    }

    /**
     * Builds a fresh default TrustManagerFactory on every call; the null KeyStore makes it load
     * the system's trusted CAs. It returns the first X509TrustManager found, and any factory error
     * surfaces as a CertificateException.
     */
    private X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

}
