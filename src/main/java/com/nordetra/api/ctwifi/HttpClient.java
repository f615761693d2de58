package com.nordetra.api.ctwifi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP on HttpURLConnection with the library's user agent and timeouts. A request that gets
 * no response gives status -1 instead of an exception.
 */
final class HttpClient {
	private final String userAgent;
	private final int connectMs;
	private final int readMs;
	private final boolean followRedirects;

	HttpClient(String userAgent, int connectMs, int readMs, boolean followRedirects) {
		this.userAgent = userAgent;
		this.connectMs = connectMs;
		this.readMs = readMs;
		this.followRedirects = followRedirects;
	}

	/**
	 * noCache asks caches and proxies on the way for a fresh answer, as a connection probe needs.
	 */
	HttpResponse get(String url, boolean noCache) {
		return send(url, noCache, null);
	}

	/** Posts an url-encoded form. */
	HttpResponse post(String url, String form) {
		return send(url, true, form);
	}

	private HttpResponse send(String url, boolean noCache, String form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(connectMs);
			conn.setReadTimeout(readMs);
			conn.setInstanceFollowRedirects(followRedirects);
			conn.setRequestProperty("User-Agent", userAgent);
			if (noCache) {
				conn.setUseCaches(false);
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("Pragma", "no-cache");
			}
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			return new HttpResponse(conn, conn.getResponseCode());
		} catch (Exception e) {
			NordetraLog.error("NORDETRA", "http " + url, e);
			if (conn != null)
				conn.disconnect();
			return new HttpResponse(null, -1);
		}
	}

	static final class HttpResponse {
		private final HttpURLConnection conn;
		private final int statusCode;

		private HttpResponse(HttpURLConnection conn, int statusCode) {
			this.conn = conn;
			this.statusCode = statusCode;
		}

		/** The HTTP status, or -1 when there was no response. */
		int getStatusCode() {
			return statusCode;
		}

		String getHeader(String name) {
			return conn == null ? null : conn.getHeaderField(name);
		}

		/** The body as UTF-8 text, or null when there is none to read. */
		String getBody() {
			if (conn == null)
				return null;
			try {
				InputStream in = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
				if (in == null)
					return null;
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) != -1; )
					buf.write(b, 0, n);
				in.close();
				return buf.toString("UTF-8");
			} catch (IOException e) {
				return null;
			}
		}

		void close() {
			if (conn != null)
				conn.disconnect();
		}
	}
}
