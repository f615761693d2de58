/*
 * Supplies a NetworkService whose interface methods all do nothing or return false or null, while
 * its public static fields serve as process-wide network settings: portal address, vnocode, SSID,
 * session and logon flags. Other code reads and writes these fields directly. initEnv fills them
 * with fixed fallbacks for empty arguments, and defaultNetParams pulls them through StringUtil
 * from the static sContext. Because the fields are static, every instance sees the same values and
 * the last write wins.
 */
package com.chinamobile.app.lib.data;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.TextView;

import com.chinamobile.app.lib.bl.handler.BaseHandler;
import com.chinamobile.app.lib.inter.Constants;
import com.chinamobile.app.lib.inter.NetworkService;
import com.chinamobile.app.lib.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * BS (网络参数配置)
 * 
 * <p>
 * Description: 网络参数配置，NetworkService 的空实现
 * </p>
 */
public class BS extends BaseHandler implements NetworkService {

	public static String wsmpurl;
	public static String wsmpurl_ac;
	public static String cgiurl;
	public static int scan_interval;
	public static long hbInterval;

	public static String vnocode;
	public static String ssid;

	public static int wifi_type;
	public static boolean isLogon = false;
	public static String sessionid;
	public static String isnotify;

	/**
	 * Read by getContext and defaultNetParams; nothing in this class assigns it, so it stays null
	 * until it is set from outside.
	 */
	protected static Context sContext;

	public static boolean isLoginAP = false;
	/**
	 * Shared map of AP parameters; it starts empty and this class never writes to it.
	 */
	public static HashMap<String,String> apParamsMap  = new HashMap();

    @Override
    public void detectNetWork() {}

    @Override
    public boolean isNetEnabled() {
        return false;
    }

    @Override
    public void setCurNetType(int curNetType) {

    }

    @Override
    public void setNetEnabled(boolean netEnabled) {

    }

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void startCheckOnline() {

    }

    @Override
    public void stopCheckOnline() {

    }

    @Override
    public String getUserInfo() {
        return null;
    }

    @Override
    public void setUserInfo(String userInfo) {

    }

    @Override
    public void startSrv(final String ifname) {}

    @Override
    public void doLogon(Handler mHandler, String user) {
    }

    /**
     * default ap params
     */
    public static void defaultNetParams() {
        // The three reads run in order, so if one throws IOException the earlier fields already
        // hold new values and the later ones keep their old ones. The exception is printed only
        // when Constants.DEBUG is true.
        try {
            wsmpurl = StringUtil.getWsmpUrl(sContext);
            vnocode = StringUtil.getVnocode(sContext);
            ssid = StringUtil.getSsid(sContext);
        } catch (IOException e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * init env
     */
    public static void initEnv(String wsmpurl, String ssid, String vnocode) {
        // Each argument that StringUtil.isNotEmpty rejects is replaced. The URL falls back to the
        // cmcc.wsmpurl system property or, when that is unset, a fixed default; vnocode and ssid
        // fall back to fixed codes on the next lines.
        BS.wsmpurl = !StringUtil.isNotEmpty(wsmpurl) ? System.getProperty("cmcc.wsmpurl", "http://203.0.113.20:7071/wsmp/interface?") : wsmpurl;
        BS.vnocode = !StringUtil.isNotEmpty(vnocode) ? "PINGAN" : vnocode;
        BS.ssid = !StringUtil.isNotEmpty(ssid) ? "CMCC-VIP" : ssid;
    }

    @Override
    public String getModulus() {
        return null;
    }

    @Override
    public String getExponent() {
        return null;
    }

    @Override
    public void setModulus(String modulus) {
    }

    @Override
    public void setExponent(String exponent) {
    }

    @Override
    public String getAppid() {
        return null;
    }

    @Override
    public void setAppid(String appid) {
    }

    @Override
    public String getApInfo() {
        return null;
    }

    /**
     * @return true if the SDCard is available, otherwise returns false
     */
    public boolean isSDCardAvailable() {
        // Only the fully mounted state counts, so a read-only mount or a removed card gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? true : false;
    }

    public TextView logMsg;
    public TextView mLocationResult, trigger, exit;

    public Vibrator mVibrator;

    @Override
    public void doLogon(Handler mHandler, String user, int timeout) {

    }

    @Override
    public void doLogout(Handler mHandler, String user, int timeout) {

    }

    @Override
    public void doLogout(Handler mHandler, String user) {

    }
}
