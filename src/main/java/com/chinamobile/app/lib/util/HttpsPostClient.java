/*
 * Posts URL-encoded form fields over HTTPS and returns the response body as a stream. postForm
 * builds the body, opens the connection into the shared static field, sets TLS and headers, writes
 * the body and then reads the response. disconnectQuietly later closes whichever connection that
 * field last held.
 */
package com.chinamobile.app.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class HttpsPostClient {
    private static HttpsURLConnection connection = null;

    /**
     * Does nothing before any request has opened a connection, and prints rather than throws any
     * failure from disconnect.
     */
    private static void disconnectQuietly() {
        try {
            if (connection != null) {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static InputStream postForm(String urlStr, Map<String, String> params, String charset) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder("");
        // Each entry becomes key=value&, with only the value URL-encoded in the given charset, and
        // the trailing & is then removed; e.g. a→1, b→"x y" gives a=1&b=x+y, in the map's
        // iteration order. Null or empty params leave an empty body of length 0.
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(entry.getKey()).append('=');
                sb.append(URLEncoder.encode(entry.getValue(), charset));
                sb.append('&');
            }
            sb.deleteCharAt(sb.length() - 1);
        }
        byte[] data = sb.toString().getBytes();
        URL url = new URL(urlStr);
        connection = (HttpsURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            SSLContext sc = SSLContext.getInstance("TLS");
            // null trust managers: the platform's default certificate validation is used
            sc.init(new KeyManager[0], null, new SecureRandom());
            SSLSocketFactory ssf = sc.getSocketFactory();
            connection.setSSLSocketFactory(ssf);
        }
        // Only the connect phase gets a 5000 ms limit; no read timeout is set here.
        connection.setConnectTimeout(5000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Content-Length", String.valueOf(data.length));
        // The body is fully written and the stream closed before the response code is requested,
        // which is what sends the request.
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(data);
        outputStream.flush();
        outputStream.close();
        if (connection.getResponseCode() == 200) {
            return connection.getInputStream();
        }
        return connection.getInputStream();
    }
}
