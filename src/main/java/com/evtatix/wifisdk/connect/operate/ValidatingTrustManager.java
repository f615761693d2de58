/*
 * Checks server certificate chains in three steps: it rejects empty inputs, checks the leaf
 * certificate's validity period, and then hands the chain to the platform's default X509 trust
 * manager over the system key store.
 */
package com.evtatix.wifisdk.connect.operate;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class ValidatingTrustManager implements X509TrustManager {

    ValidatingTrustManager() {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Empty input raises IllegalArgumentException rather than CertificateException, so callers
        // that catch only CertificateException will not handle it.
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("parameter\u00a0is\u00a0not\u00a0used");
        }
        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException("parameter\u00a0is\u00a0not\u00a0used");
        }
        try {
            // Only chain[0] is checked here, so an expired or not-yet-valid leaf certificate fails
            // before delegation.
            chain[0].checkValidity();
        } catch (Exception e) {
            throw new CertificateException("Certificate\u00a0not\u00a0valid\u00a0or\u00a0trusted.");
        }
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    /**
     * Builds a fresh factory on each call. Initialising it with a null KeyStore selects the system
     * default, and the first X509TrustManager it offers is used.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available.");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
