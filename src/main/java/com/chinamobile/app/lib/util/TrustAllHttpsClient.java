/*
 * Submits URL-encoded forms over HTTPS with HttpsURLConnection and returns the response stream.
 * postForm builds the body, stores the connection in a shared static field and writes the body. It
 * returns the input stream for a 200 response and the error stream for any other status. The
 * caller reads that stream and then calls closeConnection, which disconnects the same shared
 * field, so a second postForm before closing replaces the first connection.
 */
package com.chinamobile.app.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;

/**
 * HTTPS表单提交工具。
 */
public final class TrustAllHttpsClient {
	private static final AllowAllHostnameVerifier hostnameVerifier = new AllowAllHostnameVerifier();
	private static X509TrustManager trustAllManager = new X509TrustManager() {
		@Override
		public final void checkClientTrusted(X509Certificate[] cert, String authType) {
		}

		@Override
		public final void checkServerTrusted(X509Certificate[] cert, String authType) {
		}

		@Override
		public final X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	};
	private static X509TrustManager trustManagers[] = { trustAllManager };
	/**
	 * Holds only the most recent connection opened by postForm.
	 */
	private static HttpsURLConnection connection = null;

	/**
	 * 斩断会话
	 */
	private static void closeConnection() {
		// Disconnects the last connection opened by postForm; with none it does nothing, and
		// errors are only printed.
		try {
			// 斩断会话
			if (null != connection) {
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送请求到服务器，并带有参数值 Post方法
	 *
	 * @param URL 目标地址
	 * @param params 表单参数
	 * @param encode 参数编码
	 * @return 响应流
	 */
	private static InputStream postForm(String URL, Map<String, String> params, String encode) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		// Builds "k1=v1&k2=v2": keys are left as they are, and values are encoded with the given
		// charset. For example, {"a":"x y"} with "UTF-8" gives "a=x+y", and null or empty params
		// give an empty body.
		StringBuilder sb = new StringBuilder("");
		if (null != params && !params.isEmpty()) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sb.append(entry.getKey()).append('=');
				sb.append(URLEncoder.encode(entry.getValue(), encode));
				sb.append('&');
			}
			// Removes the trailing '&' left by the last entry.
			sb.deleteCharAt(sb.length() - 1);
		}

		// Encodes the body with the platform's default charset.
		final byte[] sender = sb.toString().getBytes();
		final URL url = new URL(URL);

		// The URL must use https; for a plain http URL this cast throws ClassCastException.
		connection = (HttpsURLConnection) url.openConnection();
		if (connection instanceof HttpsURLConnection) {
			SSLContext context = SSLContext.getInstance("TLS");
			// Empty key managers send no client certificate; null trust managers leave the
			// platform's default trust in place.
			context.init(new KeyManager[0], null, new SecureRandom());
			final SSLSocketFactory ssf = context.getSocketFactory();

			connection.setSSLSocketFactory(ssf);
		}
		connection.setConnectTimeout(5000);// 设置连接超时时间
		connection.setRequestMethod("POST");// 设置以Post方式提交数据
		connection.setDoOutput(true);// 使用 URL 连接进行输出
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Content-Length is the byte count of the encoded body.
		connection.setRequestProperty("Content-Length", String.valueOf(sender.length));

		// Opening the output stream connects. The stream is closed right after the write so the
		// request can complete.
		final OutputStream os = connection.getOutputStream();
		os.write(sender);
		os.flush();
		os.close();

		// Reading the status code finishes the request and waits for the response.
		final int code = connection.getResponseCode();
		final InputStream backStream;

		if (code == HttpURLConnection.HTTP_OK) {
			backStream = connection.getInputStream();
		} else {
			// getErrorStream can return null when the server sent no body.
			backStream = connection.getErrorStream();
		}

		// The stream comes from the shared connection, so it must be read before closeConnection
		// is called.
		return backStream;
	}
}
