/*
 * SSL socket factory for Apache HttpClient that runs handshakes with the platform's default trust
 * managers. The truststore passed in goes only to the superclass constructor; the sockets are made
 * by this class's own TLS context. The layered createSocket also checks the host name with the
 * superclass verifier before it returns the socket.
 */
package com.chinamobile.app.lib.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 使用系统默认信任证书
 */
final class SystemTrustSocketFactory extends SSLSocketFactory {

    /**
     * The field initializer runs before the constructor body, and its NoSuchAlgorithmException is
     * covered by the constructor's throws clause.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public SystemTrustSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            UnrecoverableKeyException {
        super(truststore);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory use the system's default trusted
        // certificates.
        tmf.init((KeyStore) null);

        // No key managers means no client certificate is offered; a null SecureRandom means the
        // default source is used.
        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // verify throws an SSLException when the host does not match the certificate, so the
        // socket is returned only after the check passes.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public final Socket createSocket() throws IOException {
        // Returns an unconnected socket from the same TLS context; no host name check is done
        // here.
        return sslContext.getSocketFactory().createSocket();
    }
}
