/*
 * Checks server certificates for the TLS socket factory that NetConnection builds when it is not
 * bound to a specific Android Network. A server chain passes only if two checks both succeed: its
 * first certificate must be within its validity dates, and the platform's default X509 trust
 * manager must then accept the whole chain. Accepted issuers come from that same default manager.
 * The default manager is looked up fresh on every call rather than kept in a field.
 */
package com.evtatix.wifisdk.sdknet;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class CertValidityTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(final X509Certificate[] x509Certificates,
                                   final String s) {

    }

    @Override
    public void checkServerTrusted(final X509Certificate[] certificates,
                                   final String authType) throws CertificateException {
        // An empty chain or auth type is rejected with IllegalArgumentException, not
        // CertificateException.
        if (certificates == null || certificates.length == 0) {
            throw new IllegalArgumentException("parameter\u00a0is\u00a0not\u00a0used");
        }
        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException(
                    "parameter\u00a0is\u00a0not\u00a0used");
        }
        // Only element 0, the server's own certificate, has its dates checked here; expired or
        // not-yet-valid both surface as CertificateException.
        try {
            certificates[0].checkValidity();
        } catch (final Exception e) {
            e.printStackTrace();
            throw new CertificateException(
                    "Certificate\u00a0not\u00a0valid\u00a0or\u00a0trusted.");
        }
        platformTrustManager().checkServerTrusted(certificates, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return platformTrustManager().getAcceptedIssuers();
        } catch (final CertificateException e) {
            // A failed lookup yields an empty issuer list instead of an exception.
            return new X509Certificate[0];
        }
    }

    /**
     * Initialising the factory with a null KeyStore loads the system's default trust store; the
     * first X509TrustManager it offers is returned.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (final GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }
}
