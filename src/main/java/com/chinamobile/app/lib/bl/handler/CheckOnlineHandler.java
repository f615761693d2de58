/*
 * Sends one POST of a fixed body to a fixed URL and returns the reply text. The URL, body and
 * timeout are set once in the constructor, and execute runs the request on the calling thread.
 */
package com.chinamobile.app.lib.bl.handler;

import com.chinamobile.app.lib.logic.DebugLog;
import com.chinamobile.app.lib.inter.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public final class CheckOnlineHandler {
	private static String TAG = "CMCC.CheckOnlineHandler";
	private int timeout = 5000;
	private final static String METHOD_POST = "POST";	
	private String params = null;
	private String urlstr = null;
	
	public CheckOnlineHandler(String urlstr, String params, int timeout) {
		this.urlstr = urlstr;
		this.params = params;
		this.timeout = timeout;
	}
	
	/**
	 * Concatenates reply lines without separators and logs each one. Malformed URL, protocol and
	 * I/O errors are printed only in debug mode and yield the text read so far, usually empty,
	 * while other exceptions propagate to the caller.
	 */
	private String post(String url, String params){
		String rs = "";
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			URL _url = new URL(url);
			conn = (HttpURLConnection) _url.openConnection();
			// Zero or negative timeouts fall back to 5000 ms.
			conn.setConnectTimeout(this.timeout > 0 ? this.timeout
					: 5000);
			conn.setReadTimeout(this.timeout > 0 ? this.timeout
					: 5000);
			conn.setRequestMethod(METHOD_POST);
			conn.setDoOutput(true);
			conn.connect();
			os = conn.getOutputStream();
			os.write(params.getBytes());
			os.flush();
			os.close();
			is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			for (String line = br.readLine(); line != null; line = br
					.readLine()) {
				rs = rs + line;
				DebugLog.info(TAG, line);
			}

		} catch (MalformedURLException e) {
			if(Constants.DEBUG){
				e.printStackTrace();
			}
		} catch (ProtocolException e) {
			if(Constants.DEBUG){
				e.printStackTrace();
			}
		} catch (IOException e) {
			if(Constants.DEBUG){
				e.printStackTrace();
			}
		}

		return rs;
	}
	
	public final String execute(){
		return post(this.urlstr, this.params);
	}

}
