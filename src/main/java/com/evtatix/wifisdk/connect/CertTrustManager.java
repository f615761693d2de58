/*
 * Checks HTTPS server certificate chains by delegating to the platform's default X509 trust
 * manager, which the constructor looks up once and keeps for the instance's lifetime. HttpClient
 * installs it in its own SSL context only when it is not bound to a Network. Server checks first
 * reject an empty chain or an empty auth type with an unchecked exception, then let the platform's
 * verdict stand. The list of accepted issuers also comes from the platform.
 */
package com.evtatix.wifisdk.connect;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Https 证书验证管理器
 *
 */
class CertTrustManager implements X509TrustManager {

    final HttpClient owner;
    private final X509TrustManager platformTrustManager;

    CertTrustManager(HttpClient owner) {
        this.owner = owner;
        this.platformTrustManager = loadPlatformTrustManager();
    }

    /**
     * The default algorithm with a null KeyStore makes the factory use the system trust store, and
     * the first X509 manager found is returned. An init failure, or finding no X509 manager,
     * becomes an IllegalStateException that aborts construction.
     */
    private static X509TrustManager loadPlatformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        if (chain == null || chain.length == 0)
            throw new IllegalArgumentException("parameter\u00a0is\u00a0not\u00a0used");
        if (authType == null || authType.length() == 0)
            throw new IllegalArgumentException("parameter\u00a0is\u00a0not\u00a0used");
        platformTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platformTrustManager.getAcceptedIssuers();
    }
}
