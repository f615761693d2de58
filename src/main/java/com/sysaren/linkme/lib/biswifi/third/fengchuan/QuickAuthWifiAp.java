/*
 * Logs in to and out of a captive Wi-Fi portal over HTTP. login probes a fixed address without
 * following redirects and decides from the reply whether access already works or which portal URL
 * it is sent to. It extracts the portal host and query parameters into a RedirectUrl, POSTs
 * credentials to that host's quickauth.do and stores the JSON reply in a private app file. logout
 * reads that file back, POSTs the saved values to quickauthdisconn.do and clears the file on
 * success. Both methods block the calling thread on network I/O and report through the base
 * class's main-thread handler.
 */
package com.sysaren.linkme.lib.biswifi.third.fengchuan;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通过 quickauth 接口完成门户认证的登录与登出
 */
public class QuickAuthWifiAp extends AbstractWifiAp {

	public QuickAuthWifiAp(Context context) {
		super(context);
	}
	@Override
	public void login(AuthCredentials creds) {
		try {
			logDebug("丰川登录开始");
			dispatchStart();
			// An empty or null username or password fails with code 5004 before any network
			// access.
			if(TextUtils.isEmpty(creds.username) || TextUtils.isEmpty(creds.password)) throw new ErrorCodeException(5004);
			RedirectUrl location = fetchRedirect();
			if(location == null) {
				//已经登录
				postLoginResult(null);
				return;
			}
			
			// A redirect lacking host or wlanuserip fails with code 5000.
			if(location.isComplete()) {
				QuickAuthResult result = quickAuth(location.host,"/quickauth.do",location.wlanacname,location.wlanuserip,location.wlanacip,creds.username, creds.password);
				if(result == null) {
					//登录失败
					postLoginResult(null);
				}else {
					// The stored reply holds the values logout later sends.
					saveResult(result);
					postLoginResult(null);
				}
			}else{
				throw new ErrorCodeException(5000);
			}
		}catch (ErrorCodeException e) {
			logException(e);
			saveResult(null);
			postLoginResult(e);
		}catch(Exception e) {
			logException(e);
			saveResult(null);
			postLoginResult(new ErrorCodeException(e));
		}
	}



	/**
	 * Finding the fixed marker phrase of the probe page means no portal intercepted the request.
	 */
	private boolean isBaiduPage(String response) {
		//百度一下
		Pattern p = Pattern.compile("百度一下");
		Matcher m = p.matcher(response);
		boolean result = m.find();
		logDebug("isBaiduPage "+result);
		return result;
	}
	/**
	 * There are three outcomes. A 200 reply containing the probe page marker gives null. A
	 * JavaScript location.replace in a 200 page, or the Location header of a 302, is parsed into a
	 * RedirectUrl. Anything else gives code 5000. An IOException becomes code 1000, and this
	 * includes a status of 400 or above, for which getInputStream throws.
	 */
	private RedirectUrl fetchRedirect() {
        BufferedReader reader = null;
        InputStreamReader streamReader = null;
        HttpURLConnection conn = null;
        RedirectUrl result = null;
        try {
        	// The setting fengchuan.probe stands for this fixed probe address (e.g. a portal on this machine)
        	String url = System.getProperty("fengchuan.probe", "http://www.baidu.com");
			logDebug("fetchLocation url:"+url);
            URL _url = new URL(url);
            conn = (HttpURLConnection) _url.openConnection();
            // Following redirects would replace the 302 and its Location header with the portal
            // page itself.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10*1000);
            conn.setReadTimeout(10*1000);
            conn.setUseCaches(false);
            conn.connect();
            
            int resCode = conn.getResponseCode();
            logDebug("fetchLocation ResponseCode:"+ resCode);
            
            String location = conn.getHeaderField("Location");
            logDebug("fetchLocation location:"+location);
            
            streamReader = new InputStreamReader(conn.getInputStream());
            reader = new BufferedReader(streamReader);
            
            if(resCode == HttpURLConnection.HTTP_OK) {
            	char[] buffer = new char[2048];
            	StringBuilder builder = new StringBuilder();
            	int length = -1;
            	while((length = reader.read(buffer)) != -1) {
            		builder.append(buffer, 0, length);
            	}
            	String response = builder.toString();
            	if(isBaiduPage(response)) return null;
            	// The pattern captures an http URL with a path and a query containing a non-empty
            	// wlanuserip.
            	result = parseRedirectUrl(response,"location.replace\\(\"(http://.+?/.*\\?.*?wlanuserip=.+?)\"\\)");
            }else if(resCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            	result = parseLocation(location);
            }
            if(result == null) throw new ErrorCodeException(5000);
            return result;
        } catch (IOException e) {
            throw new ErrorCodeException(1000, e);
        }catch (ErrorCodeException e) {
        	throw e;
        }catch (Exception e) {
        	throw new ErrorCodeException(e);
        }finally {
        	if(conn != null) {
        		conn.disconnect();
        	}
        	try{
        		if(reader != null){
        			reader.close();
        		}
        		if(streamReader != null) {
        			streamReader.close();
        		}
        	}catch(IOException e) {
        		
        	}
        }
    }

	private RedirectUrl parseLocation(String location) throws MalformedURLException {
		URL _url = new URL(location);
		RedirectUrl result = QueryStringParser.fromQuery(_url.getQuery(), RedirectUrl.class);
		String host = _url.getProtocol()+"://";
		host += _url.getHost();
		int port = _url.getPort();
		host += port == -1 ? "" : (":"+port);
		result.host = host;
		logDebug("parser result " +result);
		return result;
	}

	/**
	 * Only the first match is used, and the group check requires the pattern to have exactly one
	 * capture group holding the URL. No match returns null, which fetchRedirect turns into code
	 * 5000.
	 */
	private RedirectUrl parseRedirectUrl(String response, String patternString) throws MalformedURLException {
		RedirectUrl result = null;
		Pattern p = Pattern.compile(patternString);
                Matcher m = p.matcher(response);
                boolean r = m.find();
                int c = m.groupCount();
                if(r && c == 1) {
                	String location = m.group(1);
					logDebug("fetchLocation r:"+r+",c:"+c+",url:"+location);
					result = parseLocation(location);
                }
		return result;
	}

	@Override
	public void logout(LogoutRequest request) {
		logDebug("丰川登出开始");
		QuickAuthResult res = loadResult();
		if(res == null) {
			postLogoutResult(new ErrorCodeException(5005));
			return;
		}
		try {
			quickAuthDisconnect(res.host,"/quickauthdisconn.do",res);
			//登出成功
			saveResult(null);
			postLogoutResult(null);
		}catch (ErrorCodeException e) {
			logException(e);
			postLogoutResult(e);
		}catch(Exception e) {
			logException(e);
			postLogoutResult(new ErrorCodeException(e));
		}
	}

	/**
	 * Overwrites the session file with r as JSON. For null, Gson writes the literal null, which
	 * loadResult reads back as null, so clearing needs no file deletion. Write errors are only
	 * printed, not passed on.
	 */
	private void saveResult(QuickAuthResult r){
		File data = new File(appContext.getFilesDir(), "file_pa_wifi_fc");
		FileWriter writer = null;
		try {
			writer = new FileWriter(data, false);
			Gson gson = new Gson();
			String text = gson.toJson(r);
			writer.append(text);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if(writer != null){
					writer.close();
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the four values saved at login as a form-encoded POST body. Success needs a JSON reply
	 * with code "0". Another code gives 5003 with the server's rec text, and an empty reply, which
	 * Gson parses to null, gives 5003 without a message.
	 */
	private void quickAuthDisconnect(String host,String path,QuickAuthResult saveRet) {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		HttpURLConnection conn = null;
		try {
			String url = host + path;
			logDebug("quickAuthDisconn url:"+url);
			Map<String,String> params = new HashMap<>();
			params.put("wlanacIp", saveRet.wlanacIp);
	        params.put("wlanuserip", saveRet.wlanuserip);
	        params.put("userid", saveRet.userid);
	        params.put("version", saveRet.version);
			String data = buildQuery(params);
			logDebug("quickAuthDisconn send data "+data);
			
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(20*1000);
			conn.setReadTimeout(30*1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.connect();
			
			// The body has to be written before getResponseCode, which completes the request.
			OutputStream out = conn.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(out));
			writer.write(data);
			writer.flush();
			logDebug("quickAuthDisconn ResponseCode:" + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			reader = new BufferedReader(new InputStreamReader(in));
			char[] buffer = new char[2048];
			StringBuilder sb = new StringBuilder();
			int count = -1;
			while((count = reader.read(buffer)) != -1) {
				sb.append(buffer,0,count);
			}
			String response = sb.toString();
			Gson gson = new Gson();
			QuickAuthResult qResult = gson.fromJson(response, QuickAuthResult.class);
			if(qResult != null && !QuickAuthResult.CODE_SUCCESSFUL.equals(qResult.code)){
				throw new ErrorCodeException(5003,qResult.rec);
			}
			if(qResult == null) {
				throw new ErrorCodeException(5003);
			}
		}catch (IOException e) {
			throw new ErrorCodeException(1000, e);
		}finally {
			if(conn != null) {
				conn.disconnect();
			}
			try{
				if(reader != null)reader.close();
			}catch(IOException e) {
				logError("", e);
			}
			try {
				if(writer != null)writer.close();
			}catch(IOException e) {
				logError("", e);
			}
		}
	}
	
	/**
	 * Returns the parsed reply only on success; other outcomes throw. On code "0" it overwrites
	 * host, wlanuserip, wlanacIp and userid with the values sent, so the saved session holds what
	 * the disconnect call posts; version stays as the server returned it. An empty reply gives
	 * 5002, another code gives 5003 with rec, and an IOException gives 1000.
	 */
	private QuickAuthResult quickAuth(String host, String path, String wlanacname, String wlanuserip, String wlanacip, String name,String password) {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		HttpURLConnection conn = null;
		try {
			String url = host + path;
			logDebug("quickauth url:"+url);
			Map<String,String> params = new HashMap<>();
			params.put("wlanacname", wlanacname);
	        params.put("wlanuserip", wlanuserip);
	        params.put("wlanacIp", wlanacip);
	        params.put("userid", name);
	        params.put("passwd", password);
	        // domainauth is a fixed value, not taken from the credentials.
	        params.put("domainauth", "examplecorp");
			String data = buildQuery(params);
			// 日志中不输出密码
			Map<String,String> logParams = new HashMap<>(params);
			logParams.put("passwd", "***");
			logDebug("quickauth send data "+buildQuery(logParams));
			
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(20*1000);
			conn.setReadTimeout(30*1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.connect();
			
			OutputStream out = conn.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(out));
			writer.write(data);
			writer.flush();
			logDebug("quickauth ResponseCode:" + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			reader = new BufferedReader(new InputStreamReader(in));
			char[] buffer = new char[2048];
			StringBuilder sb = new StringBuilder();
			int count = -1;
			while((count = reader.read(buffer)) != -1) {
				sb.append(buffer,0,count);
			}
			String response = sb.toString();
			Gson gson = new Gson();
			QuickAuthResult result = gson.fromJson(response, QuickAuthResult.class);
			if(result == null) throw new ErrorCodeException(5002);
			if(QuickAuthResult.CODE_SUCCESSFUL.equals(result.code)){
				result.host = host;
				result.wlanuserip = wlanuserip;
				result.wlanacIp = wlanacip;
				result.userid = name;
				return result;
			}else{
				throw new ErrorCodeException(5003,result.rec);
			}
		}catch (IOException e) {
			throw new ErrorCodeException(1000, e);
		}finally {
			if(conn != null) {
				conn.disconnect();
			}
			try{
				if(reader != null)reader.close();
			}catch(IOException e) {
				logError("", e);
			}
			try {
				if(writer != null)writer.close();
			}catch(IOException e) {
				logError("", e);
			}
		}
	}
	
	/**
	 * Joins entries as key=value separated by &, URL-encoding values as UTF-8 but not keys; null
	 * or empty values become "key=". Entry order follows the HashMap and is not fixed. Example:
	 * userid "a b" and passwd "" give userid=a+b&passwd= in some order. The trailing & is cut, and
	 * an empty map or an encoding failure returns an empty string.
	 */
	private String buildQuery(Map<String, String> params) {
        if(params == null)return "";
        try{
            StringBuilder builder = new StringBuilder();
            for(Map.Entry<String,String> entry : params.entrySet()) {
                if(TextUtils.isEmpty(entry.getValue())){
                    builder.append(entry.getKey()+"=&");
                }else{
                    builder.append(entry.getKey()
                    +"="
                    //对参数的值进行url编码
                    + URLEncoder.encode(entry.getValue(),"UTF-8")
                    +"&");
                }
                
            }
            if(builder.length() > 0){
                return builder.subSequence(0, builder.length() - 1).toString();
            }
        }catch(Exception e) {
            logError("", e);
        }
        return "";
    }

	/**
	 * Reads the file written by saveResult, so the file names must match. A missing file,
	 * unreadable JSON or a stored null all return null.
	 */
	private QuickAuthResult loadResult() {
		File data = new File(appContext.getFilesDir(), "file_pa_wifi_fc");
		FileReader reader = null;
		try {
			reader = new FileReader(data);
			char[] buffer = new char[1024];
			int count = 0;
			StringBuilder sb = new StringBuilder();
			while((count = reader.read(buffer)) != -1) {
				sb.append(buffer,0,count);
			}
			String json = sb.toString();
			Gson gson = new Gson();
			return gson.fromJson(json, QuickAuthResult.class);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if(reader != null){
					reader.close();
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
