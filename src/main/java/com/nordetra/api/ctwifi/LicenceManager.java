package com.nordetra.api.ctwifi;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * The licence CtWifiApi runs under: the app's asset ctwifiapi.lic, read when this is built (a
 * missing file throws). It is a properties file:
 * <pre>
 * package=the application's package name
 * expires=the last day it holds, yyyy-MM-dd
 * report=where usage records go (http or https URL)
 * sign=Base64 SHA256withRSA signature by the licence issuer over "package\nexpires\nreport"
 * </pre>
 * It is valid when it names this app and the issuer's signature verifies. No licence is shipped
 * with the library, and the issuer's public key is not in the tree: it stays a YOUR_* placeholder,
 * as the other keys do, so no licence verifies in this build.
 */
class LicenceManager {
	private static final String FILE = "ctwifiapi.lic";
	private static final String ISSUER_KEY = "YOUR_CTWIFI_LICENCE_ISSUER_KEY";
	private final Properties lic = new Properties();
	private final String packageName;
	private final boolean valid;
	private final HttpClient httpClient = new HttpClient("CDMA+WLAN", 5000, 5000, false);

	LicenceManager(Context context) throws IOException {
		InputStream in = context.getAssets().open(FILE);
		try {
			lic.load(in);
		} finally {
			in.close();
		}
		packageName = context.getPackageName();
		valid = packageName.equals(lic.getProperty("package")) && verify();
	}

	private boolean verify() {
		try {
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(ISSUER_KEY, Base64.DEFAULT))));
			String text = lic.getProperty("package") + "\n" + lic.getProperty("expires", "") + "\n"
					+ lic.getProperty("report", "");
			sig.update(text.getBytes("UTF-8"));
			return sig.verify(Base64.decode(lic.getProperty("sign", ""), Base64.DEFAULT));
		} catch (Exception e) {
			NordetraLog.error("NORDETRA", "licence not verified", e);
			return false;
		}
	}

	boolean isValid() {
		return valid;
	}

	/** True after the expires day (device time), or when it is missing or unreadable. */
	boolean isExpired() {
		try {
			long end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(lic.getProperty("expires", "")).getTime();
			return System.currentTimeMillis() >= end + 24L * 3600 * 1000;
		} catch (ParseException e) {
			return true;
		}
	}

	/**
	 * Posts a usage record (type 0 log-on, 1 log-off; times in s) to the licence's report address,
	 * off the caller's thread. Nothing is sent under an invalid or expired licence.
	 */
	void report(int type, int code, String loginTime, String account, String duration, String flux,
			String... extras) {
		final String url = lic.getProperty("report");
		if (!valid || isExpired() || url == null)
			return;
		final StringBuilder form = new StringBuilder("package=").append(enc(packageName))
				.append("&type=").append(type).append("&code=").append(code)
				.append("&logintime=").append(enc(loginTime)).append("&account=").append(enc(account))
				.append("&duration=").append(enc(duration)).append("&flux=").append(enc(flux));
		for (int i = 0; i < extras.length; i++) {
			if (extras[i] != null)
				form.append("&ext").append(i + 1).append('=').append(enc(extras[i]));
		}
		new Thread("NordetraReport") {
			@Override
			public void run() {
				httpClient.post(url, form.toString()).close();
			}
		}.start();
	}

	private static String enc(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
