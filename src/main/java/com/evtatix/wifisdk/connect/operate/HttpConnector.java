/*
 * Sends HTTP requests with HttpURLConnection, follows up to maxRedirects 302 responses by hand,
 * and keeps the body of a final 200 response in lastResponse for getLastResponse. With a non-null
 * Network on API 23 or later, each connection is opened through that Network; otherwise
 * openConnection2 opens it. Every call overwrites the connection, lastResponse, location and
 * baseName fields, and sendDataPost may run sendDataGet internally, so read the results before
 * making the next call. fetchOptions turns the option elements of a fetched page into a JSON map.
 */
package com.evtatix.wifisdk.connect.operate;

import android.net.Network;
import android.os.Build;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.tools.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnector {
	private String TAG = HttpConnector.class.getSimpleName();
	private HttpURLConnection connection;
	private Network network;
	private String lastResponse = null;
	/**
	 * Redirect cap used by all three request methods. At zero or below, sendDataGet and
	 * sendDataPost never read a body and return false.
	 */
	private int maxRedirects = 5;
	private String location = null;
	private String baseName = null;
	private String baseUrl = null;

	public HttpConnector(Network network){
		this.network = network;
	}

	/**
	 * Opens a connection straight from the URL and sets the timeouts, headers and manual-redirect
	 * flags, which connections opened through the Network do not get. With ssl true the URL must
	 * be https, since an http connection fails the HttpsURLConnection cast. Any failure is
	 * rethrown as RuntimeException, which the request methods catch.
	 */
	private void openConnection2(boolean ssl, String url) {
		try {
	        if(ssl){
				connection = (HttpsURLConnection) (new URL(url).openConnection());
	        }else{
				connection = (HttpURLConnection) (new URL(url).openConnection());
	        }
			
			// This is a static setting, so it applies to every HttpURLConnection created
			// afterwards in the process, not only this one.
			HttpURLConnection.setFollowRedirects(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("User-Agent", "Chinaunicom /1.0 (Wlan Client;iOS4.1)");			
			connection.setInstanceFollowRedirects(false);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, ex.toString());
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 登录页面
	 * */
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}	
	
	/**
	 * 发送get请求
	 * @param ssl 是否使用https
	 * @param URLAddress 请求地址
	 * @return 请求是否成功
	 */
	public boolean sendDataGet(boolean ssl, String URLAddress) {
		boolean flag = false;
		try {
			Log.i(TAG, "url = " + URLAddress);
			if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				URL url = new URL(URLAddress);
				connection = (HttpURLConnection) network.openConnection(url);
			} else {
				openConnection2(ssl, URLAddress);
			}
			connection.setRequestMethod("GET");
			connection.connect();
			
			int rspCode = 0;
			// Cleared after connecting, so a call that never reaches 200 leaves null rather than
			// an earlier body.
			lastResponse = null;
			rspCode = connection.getResponseCode();
			if (0 < maxRedirects) {
				int i = 0;
				// Only 302 is followed. A 301 or 307 ends the loop and, since it is not 200, makes
				// the call return false.
				while (rspCode != HttpURLConnection.HTTP_OK && rspCode == HttpURLConnection.HTTP_MOVED_TEMP && i < maxRedirects) {
					String location = connection.getHeaderField("Location");
					++i;

					// A "#?" at index 0 is ignored. If no "=" follows it, substring throws and the
					// call returns false.
					if(location.indexOf("#?") > 0){
						baseName = location.substring(location.indexOf("#?") + 2,location.indexOf("=", location.indexOf("#?")));
					}
					AppLog.info(TAG, "sendDataGet location=" + location + " basename=" + this.baseName);
					connection.disconnect();
					if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						URL url = new URL(location);
						connection = (HttpURLConnection) network.openConnection(url);
					} else {
						// Redirect hops always pass ssl false. An https Location still opens,
						// because the plain cast accepts the HTTPS subclass.
						openConnection2(false, location);
					}
					connection.setRequestMethod("GET");
					connection.connect();
					rspCode = connection.getResponseCode();
				}
				
				if (HttpURLConnection.HTTP_OK == rspCode) {
					URL url = connection.getURL();
					int orgPort = url.getPort();
					this.baseUrl = url.getProtocol() + "://" + url.getHost() + ":" + (orgPort == -1 ? url.getDefaultPort():orgPort)+ "/index.do?basPushUrl=http://www.baidu.com";
					setLocation(url.getProtocol() + "://" + url.getHost() + ":" + (orgPort == -1 ? url.getDefaultPort():orgPort));
					BufferedReader inputStream = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					String line;
					StringBuffer sb = new StringBuffer();
					setLastResponse("");
					// Every line, the last one included, is stored with a trailing CRLF, whatever
					// line ending the server used.
					while ((line = inputStream.readLine()) != null) {
						 sb.append(line+"\r\n");
					}
					Log.e(TAG, "===>>>sendDataGet==========================" + sb.toString());
					setLastResponse(sb.toString());
					inputStream.close();
					connection.getInputStream().close();
					connection.disconnect();
					flag = true;
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "sendDataGet exception: " + ex.toString());
			ex.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return flag;
	}
	
	/**
	 * Writes outData as platform-default-charset bytes after connecting. A 302 reply is followed
	 * with plain GETs, so the body goes only to the first URL. Returns true on a final 200, or in
	 * one error case below.
	 */
	public boolean sendDataPost(boolean ssl, String urlStr, String outData) {
		boolean isSuccess = false;
		int retcode = -1;
		try {
			AppLog.info(TAG, "url = " + urlStr);
				if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					URL url = new URL(urlStr);
					connection = (HttpURLConnection) network.openConnection(url);
				} else {
					openConnection2(ssl, urlStr);
				}
			connection.setRequestMethod("POST");
			connection.connect();

			DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
			outStream.write(outData.getBytes());
			outStream.flush();
			outStream.close();
			/* 读取返回的消息码 */
			lastResponse = null;
			retcode = connection.getResponseCode();
			Log.e(TAG, "--联通code==" + retcode);
			if (0 < maxRedirects) {
				int i = 0;
				while (retcode != HttpURLConnection.HTTP_OK && retcode == HttpURLConnection.HTTP_MOVED_TEMP && i < maxRedirects) {
					String location = connection.getHeaderField("Location");
					++i;
					Log.i(TAG, i + "SendDataPost():rspCode=" + retcode + " location=" + location);
					connection.disconnect();
					if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						URL url = new URL(location);
						connection = (HttpURLConnection) network.openConnection(url);
					} else {
						openConnection2(false, location);
					}
					connection.setRequestMethod("GET");
					connection.connect();
					retcode = connection.getResponseCode();
				}
				if (retcode == HttpURLConnection.HTTP_OK) {
					BufferedReader inputStream = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					String line;
					StringBuffer sb = new StringBuffer();
					setLastResponse("");
					while ((line = inputStream.readLine()) != null) {
						sb.append(line+"\r\n");
					}
					Log.e(TAG, "===>>>sendDataPost==" + sb.toString());
					setLastResponse(sb.toString());
					inputStream.close();
					connection.getInputStream().close();
					connection.disconnect();
					isSuccess = true;
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			for (StackTraceElement st : ex.getStackTrace())
				Log.e(TAG, st.toString());
			try {
				if ((ex.getMessage() != null)
						&& ((ex.getMessage().indexOf("I/O error during system call") != -1) || (ex.getMessage().indexOf("Connection timed out") != -1))) {
					boolean isPortal = false;
					if (sendDataGet(false, "http://www.baidu.com")) {
						if ((lastResponse != null) && (lastResponse.indexOf("http://news.baidu.com") != -1))
							isPortal = true;
						else
							lastResponse = "I/O error during system call";
					} else {
						lastResponse = "I/O error during system call";
						return false;
					}
					isSuccess = !isPortal;
				}
			} catch (Exception ex2) {
				Log.e(TAG, ex2.toString());
			}
		}
		return isSuccess;
	}
	
	public String getLastResponse() {
		return lastResponse;
	}
	
	public void setLastResponse(String lastResponse) {
		this.lastResponse = lastResponse;
	}

	public String fetchOptions(String URLAddress) {
		try {
			if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				URL url = new URL(URLAddress);
				connection = (HttpURLConnection) network.openConnection(url);
			} else {
				openConnection2(false, URLAddress);
			}
			connection.setRequestMethod("POST");
			connection.connect();
			
			lastResponse = null;
			int rspCode = connection.getResponseCode();
			int redirects = 0;

			// The post-increment lets exactly maxRedirects hops run. With 5, the sixth 302 ends
			// the loop without a 200.
			while (rspCode != HttpURLConnection.HTTP_OK && rspCode == HttpURLConnection.HTTP_MOVED_TEMP && redirects++ < maxRedirects) {
				String location = connection.getHeaderField("Location");
				connection.disconnect();
				if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					URL url = new URL(location);
					connection = (HttpURLConnection) network.openConnection(url);
				} else {
					openConnection2(false, location);
				}
				connection.setRequestMethod("GET");
				connection.connect();
				rspCode = connection.getResponseCode();
			}
			if (HttpURLConnection.HTTP_OK == rspCode) {
				BufferedReader inputStream = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				StringBuffer sb = new StringBuffer();
				while ((line = inputStream.readLine()) != null) {
					sb.append(line+"\r\n");
				}
				String pageSource = sb.toString();
				if(pageSource.contains("<option")){
					// Cuts from the first "<option" to the end of the last "option>", then strips
					// the value prefix, the selected attribute and the quotes. For example,
					// <option value="1">A</option><option value="2">B</option> becomes
					// 1>A</option>2>B</option>, which splits into "1>A" and "2>B".
					String splitStr = pageSource.substring(pageSource.indexOf("<option"), pageSource.lastIndexOf("option") + 7).replace("<option value=", "").replace(" selected=\"selected\"", "").replace("\"", "");
					String[] key_value = splitStr.split("</option>");
					Map<String, String> map = new HashMap<String, String>();
					for(String value : key_value){
						String a[] = value.split(">");
						// Maps the visible text to the value, so A maps to 1. A repeated label
						// keeps its last value. An option with empty text has no a[1], and the
						// exception drops to the empty result.
						map.put(a[1].trim(), a[0].trim());
					}
					inputStream.close();
					connection.getInputStream().close();
					connection.disconnect();
					return JsonUtils.mapToJson(map);	
				}
				inputStream.close();
				connection.disconnect();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		
		// Reached on any exception, on a final status other than 200, or when the page has no
		// "<option".
		return CommonUtils.emptyResult();
	}	
}
