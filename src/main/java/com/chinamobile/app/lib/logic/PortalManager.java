package com.chinamobile.app.lib.logic;

import static com.chinamobile.app.lib.inter.Constants.DEBUG;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.chinamobile.app.lib.data.ApInfoPlus;
import com.chinamobile.app.lib.data.BS;
import com.chinamobile.app.lib.data.EV;
import com.chinamobile.app.lib.data.GRespVO;
import com.chinamobile.app.lib.data.GV;
import com.chinamobile.app.lib.data.HttpResVO;
import com.chinamobile.app.lib.data.Resp;
import com.chinamobile.app.lib.inter.Constants;
import com.chinamobile.app.lib.model.LRB;
import com.chinamobile.app.lib.model.RB;
import com.chinamobile.app.lib.model.RH;
import com.chinamobile.app.lib.model.SI;
import com.chinamobile.app.lib.model.SP;
import com.chinamobile.app.lib.service.LocationService;
import com.chinamobile.app.lib.service.WifiStatusService;
import com.chinamobile.app.lib.service.threadpool.TaskExecutor;
import com.chinamobile.app.lib.bl.handler.CheckOnlineHandler;
import com.chinamobile.app.lib.util.Base64;
import com.chinamobile.app.lib.util.HttpUtil;
import com.chinamobile.app.lib.util.IpHelper;
import com.chinamobile.app.lib.util.PingUtil;
import com.chinamobile.app.lib.util.NetUtil;
import com.chinamobile.app.lib.util.SettingUtility;
import com.chinamobile.app.lib.util.StringUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortalManager extends BS{
	private static IpHelper wifiUtil;
	private static PortalManager instance = null;
	private static int netType = -1;
	private static String TAG = "";
	private static String line1Number = "";
	private static String simOperator = "";
	private static BS app;
	static int signalStrength = 0;
	private boolean connected;
	private static String ssidCache;
	private static String bssidCache;
	private boolean netEnabled = false;
	
	
	private static Runnable retryGvRunnable = new Runnable() {
		public void run() {
			try {
				ArrayList<GV> gzs = GzsStore.getGzs();
				ArrayList<GV> t = new ArrayList<GV>();
				if(gzs != null && gzs.size() > 0) {
					for(GV g : gzs) {
						int code = postGvCode(g);
						if(code == 0) {//重传成功
							t.add(g);
						}
					}
					gzs.removeAll(t);
					GzsStore.saveGzs(gzs);
				}
			}catch(Exception ex){
				if(DEBUG)ex.printStackTrace();
			}
		}
	};
	
	private static Runnable logUploadLoop = new Runnable() {
		public void run() {
			while(true) {
				try {
					ArrayList<EV> errors = ErrorStore.getErrors();
					ArrayList<EV> t = new ArrayList<EV>();
					if(null != errors && errors.size() > 0) {
						for(EV ev : errors) {
							String status = uploadLog(ev, 5000);
							if("0".equals(status)){
								t.add(ev);
							}
						}
						errors.removeAll(t);
						ErrorStore.saveErrors(errors);
					}
				}catch(Exception ex){
					if(DEBUG)ex.printStackTrace();
				}
				try {
					Thread.sleep(30*1000);
				}catch(InterruptedException ex){
					if(DEBUG)ex.printStackTrace();
				}
			}
		}
	};
	
	private static Runnable purgeOldLogsRunnable = new Runnable() {
		public void run() {
			try {
				ArrayList<EV> errors = ErrorStore.getErrors();
				ArrayList<EV> t = new ArrayList<EV>();
				if(null != errors && errors.size() > 0) {
					for(EV ev : errors) {
						long inter = Math.abs(ev.createAt.getTime() - System.currentTimeMillis());
						if(inter > 1000 * 3600 * 24 * 7) {//七天内的纪录保留
							t.add(ev);
						}
					}
					errors.removeAll(t);
					ErrorStore.saveErrors(errors);
					return;
				}
			}catch(Exception ex){
				if(DEBUG)ex.printStackTrace();
			}
		}
	};

	private static void reportScanRecord() {
		GV gv = new GV();
		try {
			Location location = scanLocationService.getLocation();
			if(location != null){
				double longitude = location.getLongitude();
				double latitude = location.getLatitude();
				apParamsMap.put("", String.valueOf(longitude));
				apParamsMap.put("gisy", String.valueOf(latitude));
			}
		}catch(Exception ex){
			if(DEBUG)ex.printStackTrace();
		}
		try {
			//只统计网络为wifi环境
			if(1 != getCurNetType()) return ;
			String sp = System.getProperty("cmcc.scan.server", "http://203.0.113.10:10001/") + "q";
			HashMap<String, SI> map = loadApSsidMap(sp, new LinkedList<BasicNameValuePair>());
			String ssid = getSsid().toLowerCase().replaceAll("\"", "");
			if(StringUtil.isNotEmpty(ssid) && map.containsKey(ssid) && 1 == getCurNetType()) {
				String postUrl = System.getProperty("cmcc.scan.server", "http://203.0.113.10:10001/") + "s_plus";
				int statusCode = NetUtil.getStatusCode(postUrl, buildScanParams(map, gv));
				if(statusCode != HttpURLConnection.HTTP_OK) {
					GzsStore.addGzs(gv);
					return ;
				}
			}
		}catch(Exception ex){
			if(ex instanceof NullPointerException){
				GzsStore.addGzs(gv);
			}
			if(DEBUG)ex.printStackTrace();
		}
	}

	static final class StopLocationThread extends Thread {
		public void run() {
			try {
				//5分钟后停止两个定位服务
				Thread.sleep(5 * 60 * 1000);
				loginLocationService.stop();
				scanLocationService.stop();
			}catch(InterruptedException ex){
				if(DEBUG)ex.printStackTrace();
			}
		}
	}

	static final class DelayedReportThread extends Thread {
		public void run() {
			try{
				Thread.sleep(10 * 1000);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			reportScanRecord();
		}
		
		private static LinkedList<BasicNameValuePair> buildWifiParams(HashMap<String, SI> map) {
			LinkedList<BasicNameValuePair> ret = new LinkedList<BasicNameValuePair>();
			try {
				WifiInfo wi = wifiUtil.getWifiInfo();
				String ssid = wi.getSSID();
				ret.add(new BasicNameValuePair("", ssid));
				String bssid = wi.getBSSID();
				ret.add(new BasicNameValuePair("", bssid));
				String mac = wi.getMacAddress();
				mac = Constants.DeviceInfo.getMacAddress(sContext.getApplicationContext());
				ret.add(new BasicNameValuePair("", mac));
				int rssi = wi.getRssi();
				ret.add(new BasicNameValuePair("", String.valueOf(rssi)));
				int[] ssidSeenBits = new int[map.size()];
				int[] strongSignalBits = new int[map.size()];
				ArrayList<ScanResult> scans = (ArrayList<ScanResult>)wifiUtil.getScanResults();
				for(int i=0;i<scans.size();i++) {
					ScanResult sr = scans.get(i);
					if(map.containsKey(sr.SSID.toLowerCase())){
						ssidSeenBits[map.get(sr.SSID.toLowerCase()).sort] = 1;
						strongSignalBits[map.get(sr.SSID.toLowerCase()).sort] = sr.level > -70?1:0;
					}
				}
				ret.add(new BasicNameValuePair("ssid_arr", joinBits(ssidSeenBits)));
				ret.add(new BasicNameValuePair("rssi_arr", joinBits(strongSignalBits)));
				ret.add(new BasicNameValuePair("", apParamsMap.get("wlanacname")));
				ret.add(new BasicNameValuePair("", ""));
				try {
					Location location = loginLocationService.getLocation();
					if(location != null){
						double longitude = location.getLongitude();
						double latitude = location.getLatitude();
						ret.add(new BasicNameValuePair("", String.valueOf(longitude)));
						ret.add(new BasicNameValuePair("", String.valueOf(latitude)));
					}else{
						ret.add(new BasicNameValuePair("", String.valueOf(0)));
						ret.add(new BasicNameValuePair("", String.valueOf(0)));
					}
				}catch(Exception ex){
					if(DEBUG)ex.printStackTrace();
				}
			}catch(Exception ex){
				if(DEBUG)ex.printStackTrace();
			}
			return ret;
		}
	}

	protected static boolean checkWifi(){
		try {
			String ssid = getSsid();
			ssid = ssid.toUpperCase();
			if(StringUtil.isNotEmpty(ssid) && ssid.indexOf(BS.ssid.toUpperCase()) >= 0 ) {
				return true;
			}
		}catch(Exception ex){
			if(DEBUG)ex.printStackTrace();
		}
		return false;
	}
	
	private static void startLoginLocationService() {
		try {
			LocationService.init(sContext);
			loginLocationService = new LocationService();
			loginLocationService.start();
		}catch(Exception ex){
			if(DEBUG)ex.printStackTrace();
		}
	}

	private static void initTelephony() {
		try {
			TelephonyManager telephony = (TelephonyManager)sContext.getSystemService(Context.TELEPHONY_SERVICE);
			line1Number = telephony.getLine1Number();
			SignalListener l = new SignalListener();
			telephony.listen(l, SignalListener.LISTEN_SIGNAL_STRENGTHS);
			String s = telephony.getSubscriberId();
			String s1 = telephony.getSimSerialNumber();
			simOperator = telephony.getSimOperator();
			if(simOperator != null && !simOperator.equals("46000") && !simOperator.equals("46002")
					&& !simOperator.equals("46001")){
				String operator = simOperator;
			}
		}catch(Exception ex) {
			if(DEBUG)ex.printStackTrace();
		}
	}

	public static PortalManager create(final Context ctx){
		if(null == instance){
			instance = new PortalManager(ctx);
		}
        try{
            String mac = Constants.DeviceInfo.getMacAddress(sContext.getApplicationContext());
            SettingUtility.setThisMac(mac);
        }catch(Exception ex){
            ex.printStackTrace();
        }
		startLoginLocationService();
		LocationService.LocationListener listener = new LocationService.LocationListener() {
			@Override
			public void onUpdate() {
			}
		};
		bindLocationListener(listener);
		initTelephony();
		TaskExecutor.execute(new Runnable() {
			public void run() {
				HashMap<String, SP> params = loadPlatParams("", new LinkedList<BasicNameValuePair>());
				if(params!=null){
					if(params.containsKey("enableRecordPlatErr")){
						Constants.ENABLED= true;
					}
				}
			}
		});
		DelayedReportThread thread = new DelayedReportThread();
		thread.start();
		StopLocationThread checkthread = new StopLocationThread();
		checkthread.start();
		TaskExecutor.execute(logUploadLoop);
		TaskExecutor.execute(retryGvRunnable);
		TaskExecutor.execute(purgeOldLogsRunnable);
		return instance;
	}

	private static BS getDefaultBase() {
		return null;
	}

	@Override
	public final String getUserInfo() {
		return SettingUtility.getUserInfo();
	}
	
	private String handleApInfo(String info) {
		if(StringUtil.isNotEmpty(info)){
			apParamsMap = parseQueryParams(info);
			if(!apParamsMap.containsKey("nasid")){
				apParamsMap.put("nasid", "2322");
			}
			logAsync(info);
			SettingUtility.setApInfo(info);
			SettingUtility.setInNMinutes(String.valueOf(System.currentTimeMillis()));
		}
		return info;
	}
	
	@Override
	public final String getAppid() {
		return SettingUtility.getAppid();
	}

	@Override
	public final void setAppid(String appid) {
		SettingUtility.setAppid(appid);
	}
	
	@Override
	public final void setNetEnabled(boolean enabled) {
		this.netEnabled = enabled;
	}
	
	@Override
	public final boolean isNetEnabled() {
		return this.netEnabled;
	}
	
	private static String getSsid() {
		wifiUtil = new IpHelper(sContext);
		return wifiUtil.getSSID();
	}
	
	private static String getBssid() {
		wifiUtil = new IpHelper(sContext);
		return wifiUtil.getBSSID();
	}
	
	private static LinkedList<BasicNameValuePair> buildScanParams(HashMap<String, SI> map, GV gv) {
		LinkedList<BasicNameValuePair> ret = new LinkedList<BasicNameValuePair>();
		try {
			WifiInfo wi = wifiUtil.getWifiInfo();
			String ssid = wi.getSSID();//获取连接中的wifi的ssid
			String bssid = wi.getBSSID();//获取连接中的wifi的apmac
			String mac = wi.getMacAddress();//获取连接中的wifi网卡的mac
			mac = Constants.DeviceInfo.getMacAddress(sContext.getApplicationContext());
			int rssi = wi.getRssi();//获取连接中的wifi的rssi
			int[] ssidSeenBits = new int[map.size()];
			int[] strongSignalBits = new int[map.size()];
			ArrayList<ScanResult> scans = (ArrayList<ScanResult>)wifiUtil.getScanResults();//获取扫描到的wifi列表
			ArrayList<String> ssidList = new ArrayList<String>();
			for(int i=0;i<scans.size();i++) {
				ScanResult sr = scans.get(i);
				if(map.containsKey(sr.SSID.toLowerCase())){
					ssidSeenBits[map.get(sr.SSID.toLowerCase()).sort] = 1;
					strongSignalBits[map.get(sr.SSID.toLowerCase()).sort] = sr.level > -70?1:0;
				}
			}
			ArrayList<ApInfoPlus> validAps = new ArrayList<ApInfoPlus>();
			for(int i=0; i<scans.size(); i++){
				ScanResult sr = scans.get(i);
				if(map.containsKey(sr.SSID.toLowerCase())){
					ApInfoPlus apInfo = new ApInfoPlus();
					apInfo.setBssid(sr.BSSID.toUpperCase());
					apInfo.setSsid(sr.SSID.replaceAll("\"", ""));
					apInfo.setLevel(sr.level);
					validAps.add(apInfo);
				}
			}
			//定位，获取经纬度
			double longitude=0.0;
			double latitude=0.0;
			try {
				Location location = scanLocationService.getLocation();
				if(location != null){
					longitude = location.getLongitude();
					latitude = location.getLatitude();
				}
				ret.add(new BasicNameValuePair("", String.valueOf(longitude)));//经度
				ret.add(new BasicNameValuePair("", String.valueOf(latitude)));//纬度
			}catch(Exception ex){
				if(DEBUG)ex.printStackTrace();
			}
			StringBuilder buf = new StringBuilder();
			buf.append(ssid +  "`");//ssid
			buf.append(bssid +  "`");//bssid
			buf.append(mac + "`");//mac
			buf.append(String.valueOf(rssi)+"`");//rssi
			buf.append(JSON.toJSONString(validAps)+  "`");//bssid和ssid组合数组
			buf.append(apParamsMap.get("wlanacname")+  "`");//wlanacname
			buf.append("");
			buf.append(String.valueOf(longitude) +  "`");//经度
			buf.append(String.valueOf(latitude) +  "`");//纬度
			buf.append(Build.MODEL + "`");//model
			buf.append(Build.MANUFACTURER + "`");//
			buf.append(line1Number + "`");//line1Number
			buf.append(simOperator + "`");//simOperator
			buf.append(signalStrength + "`");//signalStrength
			buf.append(JSON.toJSONString(validAps));//bssid和ssid组合数组
			ret.add(new BasicNameValuePair("", Base64.encode(buf.toString().getBytes())));
			ret.add(new BasicNameValuePair("vnocode", vnocode));
			//可存入数据库
			gv.ps = Base64.encode(buf.toString().getBytes());
			gv.createAt = new Date();
			gv.vnocode = vnocode;
		}catch(Exception ex){
			if(DEBUG)ex.printStackTrace();
		}
		return ret;
	}
	
	public static String uploadLog(EV ev, int timeout) {
		String ret = "";
		HashMap<String, String> apParams = apParamsMap;
		PortalRequest req = new PortalRequest(wsmpurl, sContext, null);
		RH head = new RH();
		head.action = "addPinganResultInfo";
		head.vnoCode = vnocode;
		LRB lg = new LRB();
		lg.custCode = ev.custCode;
		lg.opType = String.valueOf(ev.errorAction);
		lg.resultCode = String.valueOf(ev.errorCode);
		lg.resultInfo = ev.reason;
		lg.req_date = String.valueOf(ev.createAt.getTime());
		lg.wlanacname = apParamsMap.get("wlanacname");
		lg.wlanapmac = apParamsMap.get("apmac");
		lg.mac = Constants.DeviceInfo.getMacAddress(sContext.getApplicationContext());
		lg.osType = "0";
		ret = req.reportResult(head, lg, 5000);
		return ret;
	}
	
	private static String sendResultLog(EV ev, int timeout) {
		PortalRequest req = new PortalRequest(wsmpurl, sContext, null);
		RH head = new RH();
		head.action = "addPinganResultInfo";
		head.vnoCode = vnocode;
		LRB lg = new LRB();
		lg.custCode = ev.custCode;
		lg.opType = String.valueOf(ev.errorAction);
		lg.resultCode = String.valueOf(ev.errorCode);
		lg.resultInfo = ev.reason;
		lg.req_date = String.valueOf(ev.createAt.getTime());
		lg.wlanacname = apParamsMap.get("wlanacname");
		lg.wlanapmac = apParamsMap.get("apmac");
		lg.mac = Constants.DeviceInfo.getMacAddress(sContext.getApplicationContext());
		lg.osType = "0";
		return req.reportResult(head, lg, timeout);
	}
	
	private static HashMap<String, SI> loadApSsidMap(String sp, LinkedList<BasicNameValuePair> params){
		HashMap<String, SI> ret = new HashMap<String, SI>();
		try {
			String json = NetUtil.getStringWithTimeout(sp, params);
			if(!StringUtil.isNotEmpty(json)) {
				json = SettingUtility.getSsids();
				if(!StringUtil.isNotEmpty(json)) {
					json = "[{'ssid':'and-Business','stype':'1','sort':0},{'ssid':'CMCC','stype':'1','sort':1},{'ssid':'CMCC-WEB','stype':'1','sort':2},{'ssid':'CMCC-EDU','stype':'1','sort':3},{'ssid':'ChinaNet','stype':'2','sort':4},{'ssid':'ChinaUnicom','stype':'3','sort':5},{'ssid':'unicom','stype':'3','sort':6},{'ssid':'rujia','stype':'4','sort':7},{'ssid':'5  rujia','stype':'4','sort':8},{'ssid':'10  rujia','stype':'4','sort':9},{'ssid':'zte-wlan','stype':'4','sort':10},{'ssid':'homecare','stype':'4','sort':11},{'ssid':'huawei1024','stype':'4','sort':12},{'ssid':'h_1096a1HUAWEI A199','stype':'4','sort':13}]";
				}
			}else{
				SettingUtility.setSsids(json);
			}
			JSONArray arr = new JSONArray(json);
			for(int i=0;i<arr.length();i++){
				JSONObject obj = arr.getJSONObject(i);
				String ssid = obj.getString("ssid");
				String stype = obj.getString("stype");
				int sort = obj.getInt("sort");
				SI si = new SI(ssid, stype, sort);
				ret.put(ssid.toLowerCase(), si);
			}
		}catch(JSONException ex){
			if(DEBUG)ex.printStackTrace();
		}catch(Exception ex){
			if(DEBUG)ex.printStackTrace();
		}
		return ret;
	}
	
	private static String joinBits(int[] bits) {
		String ret = "";
		if(null == bits || bits.length <= 0) {
			return ret;
		}
		for(int bit : bits) {
			ret = ret + String.valueOf(bit);
		}
		return ret;
	}
	
	private static void showNotification(Context context, String text, int icon, CharSequence ticker, int titleRes, int id) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, ticker, System.currentTimeMillis());
		Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("REFERER", "TASKSSERVICE");
		PendingIntent pi = PendingIntent.getActivity(context, titleRes, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, sContext.getString(titleRes), text, pi);
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		nm.notify(id, notification);
	}
	
	private void login(final Handler handler, HashMap<String, String> info, String userNo, int timeout) {
		if(DEBUG) {
			System.out.println("");
		}
		PortalRequest request = new PortalRequest(wsmpurl, sContext, null);
		RH head = new RH();
		head.action = "login";
		head.vnoCode = vnocode;
		RB c = new RB();
		c.custCode = userNo;
		c.ssid = ssid.replace("\"", "");
        c.mac = Constants.DeviceInfo.getMacAddress(sContext.getApplicationContext());
        c.ip = Constants.DeviceInfo.getIpAddress(sContext.getApplicationContext());
		c.nasid = apParamsMap.get("nasid");
		c.wlanapmac = getBssid();
		c.wlanacname = apParamsMap.get("wlanacname");
		c.wlanacip = apParamsMap.get("wlanacip");
		c.wlanusermac = apParamsMap.get("wlanusermac");
		c.apmac = apParamsMap.get("apmac");
		String result = request.startLoginRequest(handler, info, head, c, sContext, timeout);
		DebugLog.info(TAG, result);
	}

	private void logout(final Handler handler, String userNo, int timeout){
		PortalRequest request = new PortalRequest(wsmpurl, sContext, null);
		RH head = new RH();
		head.action = "logout";
		head.vnoCode = vnocode;
		head.desKey = "";
		RB c = new RB();
		c.custCode = userNo;
		c.mac = Constants.DeviceInfo.getMacAddress(sContext);
		c.ip = Constants.DeviceInfo.getIpAddress(sContext);
		c.nasid = apParamsMap.get("nasid");
		c.wlanapmac = getBssid();
		//wlanacname
		String an = "";
		if(StringUtil.isNotEmpty(apParamsMap.get("wlanacname"))){
			an = apParamsMap.get("wlanacname");
		}else{
			an = SettingUtility.getWlanacname();
		}
		c.wlanacname = an;
		c.wlanacip = apParamsMap.get("wlanacip");
		String result = request.startLogoutRequest(handler, head, c, timeout);
		DebugLog.debug(TAG, result +"");
	}
	
	static final class SignalListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			PortalManager.signalStrength =  signalStrength.getGsmSignalStrength();  
		}
	}
	
	public static HashMap<String, SP> loadPlatParams(String sp, LinkedList<BasicNameValuePair> params){
		HashMap<String, SP> ret = new HashMap<String, SP>();
		try {
			String json = NetUtil.getStringWithTimeout(sp, params);
			if(StringUtil.isNotEmpty(json)) {
				JSONArray arr = new JSONArray(json);
				for(int i=0;i<arr.length();i++){
					JSONObject obj = arr.getJSONObject(i);
					String pname = obj.getString("pname");
					String pvalue = obj.getString("pvalue");
					SP si = new SP(pname, pvalue);
					ret.put(pname, si);
				}
			}
		}catch(JSONException ex){
			if(DEBUG)ex.printStackTrace();
		}catch(Exception ex){
			if(DEBUG)ex.printStackTrace();
		}
		return ret;
	}
	
	@Override
	@SuppressLint("UseValueOf")
	public final void doLogon(final Handler handler, String userNo, int timeout) {
		if(DEBUG) {
			System.out.println("==doLogon==");
		}
		if(!checkWifi()) {
			Resp resp = new Resp();
			resp.getHead().setRetflag("998");
			resp.getHead().setReason(""+BS.ssid + "");
			resp.setReason(resp.getHead().getReason());
			Message msg = handler.obtainMessage();
			msg.what = -1;
			msg.obj = JSON.toJSONString(resp);
			handler.sendMessage(msg);
			//保存log
			final EV v = Constants.ErrorReporter.newError(1, String.valueOf(-1), resp.getHead().getReason(), userNo);
			TaskExecutor.execute(new Runnable() {
				public void run() {
					String code = uploadLog(v, 5000);
					if(!"0".equals(code)){
						ErrorStore.addError(v);
					}
				}
			});
			return ;
		}else{
			if(!StringUtil.isNotEmpty(apParamsMap.get("wlanacname"))){
				Resp resp = new Resp();
				//开始ping来检查是否正常上网
				if(PingUtil.pingIpAddr("ping -c 3 -i 1 -s 56 "+System.getProperty("cmcc.ping.host", Constants.HOST_DOMAIN))) {
					resp.getHead().setRetflag("0");
					resp.getHead().setReason("wlanacname \u4e3a\u7a7a \uff0c\u4f46\u5df2\u7ecf\u80fd\u4e0a\u7f51,\u65e0\u9700\u8ba4\u8bc1\uff01");
					this.callBack(resp, 0, handler);
				}else{
					resp.getHead().setRetflag("-1");
					resp.getHead().setReason("wlanacname \u4e3a\u7a7a");
					this.callBack(resp, -1, handler);
				}
				return ;
			}
			updateLocationParams();
			login(handler, apParamsMap, userNo, timeout);
			loginLocationService.stop();
		}
	}
	
	@Override
	@SuppressLint("UseValueOf")
	public final void doLogon(final Handler handler, String userNo) {
		if(checkWifi()) {
			String userInfo = getUserInfo();
			updateLocationParams();
			login(handler, apParamsMap, userNo, 0);
			loginLocationService.stop();
		}
	}
	
	@Override
	public final void doLogout(final Handler handler, String userNo) {
		if(checkWifi()) {
			logout(handler, userNo, 0);
		}
	}
	
	@Override
	public final void doLogout(final Handler handler, String userNo, int timeout) {
		if(!checkWifi()) {
			Resp resp = new Resp();
			resp.getHead().setRetflag("998");
			resp.getHead().setReason(""+BS.ssid + "");
			resp.setReason(resp.getHead().getReason());
			Message msg = handler.obtainMessage();
			msg.what = 999;
			msg.obj = JSON.toJSONString(resp);
			handler.sendMessage(msg);
			//保存log
			final EV v = Constants.ErrorReporter.newError(2, String.valueOf(999), resp.getHead().getReason(), userNo);
			TaskExecutor.execute(new Runnable() {
				public void run() {
					String code = uploadLog(v, 5000);
					if(!"0".equals(code)){
						ErrorStore.addError(v);
					}
				}
			});
			return ;
		}else{
			logout(handler, userNo, timeout);
		}
	}
	
	public final String getApInfo(int timeout) {
		String ret = "";
		try {
			if(Constants.NO_AP_QUERY){
				ret = "";
			}else{
				HttpResVO res = HttpUtil.fetch(System.getProperty("cmcc.home.url", Constants.HOME_URL), timeout);
				@SuppressWarnings("unused")
				int respCode = res.getCode();
				ret = res.getResult();
			}
		}catch(Exception ex){
			if(DEBUG)ex.printStackTrace();
		}
		if(!StringUtil.isNotEmpty(ret)){
			ret = null;
		}else {
			if(ret.equals("/")){
				if(StringUtil.isNotEmpty(ret)) {
					ret = handleApInfo(ret);
				}
				ret = "/";
			}else {
				if(StringUtil.isNotEmpty(ret)) {
					if(ret.contains("wlanacname") || ret.contains("wlanapmac") ||
							ret.contains("wlanuserip") || ret.contains("ssid") ||
							ret.contains("apmac")||ret.contains("NASID")||ret.contains("nasid")||ret.contains("")) {
						ret = handleApInfo(ret);
					}
				}
			}
		}
		return ret;
	}
	
	private static LocationService loginLocationService;
	
	private static LocationService scanLocationService;
	
	private static void bindLocationListener(LocationService.LocationListener listener) {
		try {
			LocationService.init(sContext);
			scanLocationService = new LocationService();
			scanLocationService.start();
			scanLocationService.addListener(listener);
		}catch(Exception ex){
			if(DEBUG)ex.printStackTrace();
		}
	}
	
	private static void updateLocation(){
		try {
			Location location = scanLocationService.getLocation();
			if(location != null){
				double longitude = location.getLongitude();
				double lat = location.getLatitude();
				apParamsMap.put("", String.valueOf(longitude));
				apParamsMap.put("gisy", String.valueOf(lat));
			}
		}catch(Exception ex){
			if(DEBUG)ex.printStackTrace();
		}
	}
	
	private static void updateLocationParams(){
		try {
			Location location = loginLocationService.getLocation();
			if(location != null){
				double longitude = location.getLongitude();
				double lat = location.getLatitude();
				String tmp = String.valueOf(longitude).toUpperCase();
				apParamsMap.put("", tmp.toUpperCase().contains("") ? "0" : String.valueOf(longitude));
				tmp = String.valueOf(lat).toUpperCase();
				apParamsMap.put("gisy", tmp.toUpperCase().contains("") ? "0" : String.valueOf(lat));
			}
		}catch(Exception ex){
			if(DEBUG)ex.printStackTrace();
		}
	}
	
	private static void stopLoginLocation(){
		loginLocationService.stop();
	}
	
	public static PortalManager getInstance(){
		return PortalManager.instance;
	}
	
	public static int getCurNetType() {
		int net = NetUtil.getNetworkType(sContext);
		netType = net;
		return net;
	}
	
	@Override
	public final void setCurNetType(int type) {
		netType = type;
	}

	private PortalManager(Context ctx){
		this.sContext  = ctx;
		wifiUtil = new IpHelper(sContext);
	}
	
	public PortalManager(){
		wifiUtil = new IpHelper(sContext);
	}
	
    private ServiceConnection serviceConnection = new ServiceConnection(){
    	private PortalManager t;
    	
		public void onServiceConnected(ComponentName cl, IBinder bd) {
		}
		public void onServiceDisconnected(ComponentName arg0) {
			DebugLog.debug(TAG, "");
		}
    	
    };
	

	@Override
	public final void setUserInfo(String info) {
		SettingUtility.setUserInfo(info);
	}

	@Override
	public final void detectNetWork() {
		
	}

	public static int postGvCode(final GV vo) {
		int ret = -1;
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("", vo.ps));
		params.add(new BasicNameValuePair("vnocode", vo.vnocode));
		String json = NetUtil.getStringWithTimeout(System.getProperty("cmcc.scan.server", "http://203.0.113.10:10001/") + "s_plus", params);
		GRespVO vc = JSON.parseObject(json, GRespVO.class);
		ret = vc.code;
		return ret;
	}

	@Override
	public final String getExponent() {
		return SettingUtility.getExponent();
	}
	
	@Override
	public final void setExponent(String exponentStr) {
		SettingUtility.setExponent(exponentStr);
	}
	
	@Override
	public final String getModulus() {
		return SettingUtility.getModulus();
	}

	@Override
	public final void setModulus(String modulusStr) {
		SettingUtility.setModulus(modulusStr);
	}
	
	private static String resolveUrl(String url, String sp){
		String ret = url;
		if(!ret.startsWith("http://")){
			if(TextUtils.isEmpty(ret)){
				ret = "";
			}else{
				ret = sp + "/" + ret;
			}
		}
		return ret;
	}
	
	private static HashMap<String, String> parseQueryParams(String s) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			String a = "?";
			String s2 = s.substring(s.indexOf(a) + 1);
			String[] arrs = s2.split("&");
			for(String arr : arrs) {
				try {
					String[] vs = arr.split("=");
					if(vs.length == 1) {
						map.put(vs[0].trim(), "");
					}else{
						map.put(vs[0].trim(), vs[1]);
					}
				}catch(Exception ex){
					if(DEBUG)ex.printStackTrace();
				}
			}
		}catch(Exception ex){
			if(DEBUG)ex.printStackTrace();
		}
		return map;
	}

	private static boolean isEmptyOrNull(String str) {
		return TextUtils.isEmpty(str)||"null".equals(str);
	}
	/**
	 * 是否能上网<br/>
	 * @return<br/>
	 * 1:wifi正常上网<br/>
	 * 3:wifi正常，但未取到wlanacname<br/>
	 * 2:wifi不正常
	 * 0:wlanusername正常<br/>
	 * 4:wlanusername错误<br/>
	 * -2:ssid错误<br/>
	 */
	public final int checkStatus(int timeout) {
		int ret = 2;
		@SuppressWarnings("unused")
		Object o = PortalManager.getInstance();
		int nettype = getCurNetType();
		if(1 == nettype) {
			if(!checkWifi()) {
				return -2;
			}else{
				String info = getApInfo(timeout);
				if(StringUtil.isNotEmpty(info)) {
					if(info.indexOf("wlanuserip") >= 0 && info.indexOf("wlanacname") >= 0 && info.indexOf("ssid") >= 0) {
						String ip = Constants.DeviceInfo.getIpAddress(sContext.getApplicationContext());
						if(!StringUtil.isNotEmpty(apParamsMap.get("wlanacname"))){
							ret = 3;
						}else if(StringUtil.isNotEmpty(apParamsMap.get("wlanuserip")) && apParamsMap.get("wlanuserip").equals(ip)) {
							ret = 0;
						}else {
							ret = 4;
						}
					}else {
						if("/".equals(info) && checkWifi()) {
							ret = 1;
						}else if(System.getProperty("cmcc.home.url", Constants.HOME_URL).equals(info)) {
							ret = 2;
						}else{
							if(String.valueOf(810).equals(info)){
								ret = 810;
							}else if(String.valueOf(811).equals(info)){
								ret = 811;
							}else if(String.valueOf(802).equals(info)){//wlanacname 错误(802)
								ret = 806;
							}else if(String.valueOf(806).equals(info)){
								ret = 806;
							}else{
								ret = 888;
							}
						}
					}
				}else{
					ret = 888;
				}
			}
		}
		return ret;
	}
	
	/**
	 * 开启心跳
	 * @param name
	 */
	@Override
	public final void startSrv(String name){
		Intent intent = new Intent(sContext, WifiStatusService.class);
		intent.putExtra("apmac", apParamsMap.get("apmac"));
		intent.putExtra("hbInterval", hbInterval);
		intent.putExtra("wsmpurl", wsmpurl);
		intent.putExtra("vnocode", vnocode);
		intent.putExtra("username", name);
		sContext.startService(intent);
	}

	private void logAsync(final String data) {
		TaskExecutor.execute(new Runnable() {
			public void run() {
				DebugLog.debug(TAG, data);
			}
		});
	}
    
	@Override
	public final void startCheckOnline(){
		if(!isServiceRunning(sContext, WifiStatusService.className)) {
			startSrv(WifiStatusService.className);
		}
	}
	
	/**
	 * 关闭心跳
	 */
	@Override
	public final void stopCheckOnline() {
		try {
			if(isServiceRunning(sContext, WifiStatusService.className)) {
				Intent intent = new Intent(sContext, WifiStatusService.class);
				sContext.stopService(intent);
			}
		}catch(Exception ex) {
			if(DEBUG)ex.printStackTrace();
		}
	}
	
    
    protected final boolean isOnline(int timeout) {
		boolean ret = false;
		String ip = Constants.DeviceInfo.getIpAddress(sContext.getApplicationContext());
		try {
			JSONObject head = new JSONObject();
			head.put("action", "checkonline");
			head.put("", vnocode);
			head.put("desKey", "");
			JSONObject body = new JSONObject();
			body.put("wlanacname", apParamsMap.get("wlanacname"));
			body.put("", ip);
			body.put("mac", Constants.DeviceInfo.getMacAddress(sContext.getApplicationContext()));
			body.put("apmac", getBssid());
			JSONObject request = new JSONObject();
			request.put("head", head);
			request.put("body", body);
			String json = request.toString();
			CheckOnlineHandler h = new CheckOnlineHandler(wsmpurl, json, timeout);
			String resp = h.execute();
			JSONObject o = new JSONObject(resp);
			String retflag = o.getJSONObject("head").getString("retflag");
			if("0".equals(retflag)){
				String status = o.getJSONObject("body").getString("status");
				if(DEBUG) {
					System.out.println("isOnline status===="+status);
				}
			}else if("1".equals(retflag)){//失败
				String reason = o.getJSONObject("head").getString("reason");
				if(DEBUG) {
					System.out.println("isOnline reason"+reason);
				}
			}
			if(StringUtil.isNotEmpty(retflag) && "0".equals(retflag)){
				ret = true;
			}else{
				if(DEBUG) {
					System.out.println("retflag : "+retflag);
				}
			}
		}catch(JSONException ex){
			if(DEBUG)ex.printStackTrace();
		}
		return ret;
	}
    
	public final String getLocationOfHeader(int timeout) {
		String ret = "";
		try {
			String url = System.getProperty("cmcc.home.url", Constants.HOME_URL);
			HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
			con.setInstanceFollowRedirects(false);
			if(timeout <= 0) {
				timeout = 10 * 1000;
			}
			con.setConnectTimeout(timeout);
			ret = con.getHeaderField("Location");
		}catch(Exception ex){
			if(DEBUG)ex.printStackTrace();
			ret = "";
		}
		if(!StringUtil.isNotEmpty(ret)){
			ret = null;
		}else if(ret.equals("/")){
			if(StringUtil.isNotEmpty(ret)) {
				ret = handleApInfo(ret);
			}
			ret = "/";
		}else if(StringUtil.isNotEmpty(ret) && (ret.contains("wlanacname") || ret.contains("wlanapmac") ||
				ret.contains("wlanuserip") || ret.contains("ssid") ||
				ret.contains("apmac")||ret.contains("NASID")||ret.contains("nasid")||ret.contains(""))) {
			ret = handleApInfo(ret);
		}
		return ret;
	}

}
