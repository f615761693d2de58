/*
 * Gathers the SDK's configuration and helpers in one holder: mutable static switches and server
 * endpoints, plus three inner classes with static methods. ErrorReporter turns failures into EV
 * records and hands them to ErrorStore. DesHelper converts strings to and from hex-encoded DES
 * ciphertext through HexUtil. DeviceInfo derives a hashed device identifier and formats the Wi-Fi
 * MAC and IP address. The endpoint strings are fixed when the class initializes, while public
 * switches such as DEBUG and NO_AP_QUERY can be flipped at run time by any caller.
 */
package com.chinamobile.app.lib.inter;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.chinamobile.app.lib.logic.ErrorStore;
import com.chinamobile.app.lib.data.EV;
import com.chinamobile.app.lib.util.HexUtil;
import com.chinamobile.app.lib.util.IpHelper;
import com.chinamobile.app.lib.util.MessageException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class Constants {

    //SDK版本号
    private static String SDK_VERSION = "pa.1.0.27";
    // 操作系统类型
    private static String OS_TYPE = "0";

    // SDK调试开关，生产环境为 false
    public static boolean DEBUG = false ;
    // SDK开启，默认为 true
    public static boolean ENABLED = true ;

    // 首页地址
    public static String HOME_URL = "http://www.portal.example" ;
    public static String HOST_DOMAIN = "portal-cn.example";
    // Where they are used, the system properties cmcc.home.url and cmcc.ping.host (and
    // cmcc.scan.server for the scan-report server, cmcc.wsmpurl for the default portal interface)
    // take the place of these fixed addresses when set, e.g. to point a run at a local server.

    // 为 true 时 getApInfo 不探测首页，不取AP参数
    public static boolean NO_AP_QUERY = false ;
    // SDK模式（已废弃，只由 WifiInterface.setSdkMode 设置）
    public static boolean SDK_MODE = false ;

    public static boolean optionFlag = false ;
    
    private static String MARK = "`" ;
    
    // 接口地址配置
    // 默认生产地址
    private static String BASE_URL = "http://203.0.113.10:10001/" ;
    /**
     * Built once during class initialization from BASE_URL, so the five endpoints are fixed
     * concatenations and would not follow a later change to BASE_URL.
     */
    private static String QUERY_URL = BASE_URL + "q" ;
    private static String QSP_URL = BASE_URL + "qsp" ;
    private static String POLL_URL = BASE_URL + "msg.Msg/poll" ;
    private static String SPLUS_URL = BASE_URL + "s_plus" ;
    private static String C_URL = BASE_URL + "c" ;
    
    private static String WIFI_SRV_CTRL_CLASS = "com.chinamobile.app.lib.bl.WifiSrvCtrl" ; // Class路径

    private static String OFFLINE_ACTION = "cn.10086.wifi.message.offline"; //下线通知 action
    private static String LOGGED_ACTION = "cn.10086.wifi.message.logged"; //在线通知 action

    // 接口调用相关
    private static int CONNECT_TIMEOUT = 5000;
    private static int READ_TIMEOUT = 10000;
    
    private static int NO_ERROR = -1;
    
 // 错误事件
    public class ErrorReporter {
    	
    	private Constants owner ;

        public ErrorReporter() {
        }

        private ErrorReporter(Constants owner){
        
        }
        
        /**
         * Has no initializer, so it holds 0.
         */
        private static int MODE_NONE ;
        private static int MODE_ONE = 1 ;
        private static int MODE_TWO = 2 ;

        /**
         * Builds an EV from the arguments, with osType and sdkVersion set to the same values as
         * EV's field defaults. Unlike buildError and reportError, it does not store the record;
         * pass the result to report to add it to ErrorStore.
         */
        public static EV newError(int errorAction, String errorCode, String reason, String custCode){
            EV error = new EV() ;
            error.errorAction = errorAction;
            error.reason = reason ;
            error.createAt = new Date();
            error.custCode = custCode;
            error.errorCode = errorCode; // 错误码
            error.osType = "0" ;
            error.sdkVersion = "pa.1.0.27" ;
            return error;
        }
        
        /**
         * 上报事件
         * @param e 错误内容
         * @param errorAction 发生环节
         * @param custCode 客户编码
         * @param is 请求输入流
         * @param os 请求返回流
         * @return e 返回错误
         */
        public static EV buildError(Exception e,int errorAction, String custCode, InputStream is, OutputStream os){
            // reason is copied from the exception message, which may be null; the code then
            // depends only on the exception type and on which streams were open.
            EV error = new EV() ;
            error.errorAction = errorAction;
            error.reason = e.getMessage() ;
            error.createAt = new Date();
            error.custCode = custCode ;
            //e 对象判断
            if(e instanceof SocketTimeoutException){

                // A timeout with neither stream open gets 810, and one with only the input stream
                // gets 811. A timeout with a non-null output stream matches neither branch and
                // leaves errorCode null.
                if(is == null && os == null){
                    error.errorCode = "810" ;
                }else if(is != null && os ==null){
                	error.errorCode = "811" ;
                }

            }else if(e instanceof ConnectException){
            	error.errorCode = "806" ;
            }else if(e instanceof MessageException){
                //e Message Exception 的判断
            	error.errorCode = "800" ;
            	
            }else{
                //e 其他
            	error.errorCode = "888" ;
            }
            // The record is stored in ErrorStore before being returned, so the caller needs no
            // separate report call.
            ErrorStore.addError(error);
            return error ;
        }

        
        /**
         * Applies the same type-to-code mapping as buildError to an existing EV in place, but
         * neither fills its other fields nor stores it.
         */
        private static void classifyError(Exception e,InputStream is, OutputStream os,EV error){
            //e 对象判断
            if(e instanceof SocketTimeoutException){

                if(is == null && os == null){
                    error.errorCode = "810" ;
                }else if(is != null && os ==null){
                	error.errorCode = "811" ;
                }

            }else if(e instanceof ConnectException){
            	error.errorCode = "806" ;
            }else if(e instanceof MessageException){
                //e Message Exception 的判断
            	error.errorCode = "800" ;
            	
            }else{
                //e 其他
            	error.errorCode = "888" ;
            }
        }

        /**
         * Fills the same fields as newError, but sends the record straight to ErrorStore instead
         * of returning it to the caller.
         */
        private static void reportError(int errorAction, String errorCode, String reason, String custCode){
            EV error = new EV() ;
            error.errorAction = errorAction;
            error.reason = reason ;
            error.createAt = new Date();
            error.custCode = custCode;
            error.errorCode = errorCode; // 错误码
            error.osType = "0" ;
            error.sdkVersion = "pa.1.0.27" ;
            ErrorStore.addError(error);
        }

        /**
         * Stores the record as given, with no field filled or checked.
         */
        public static void report(EV error){
            ErrorStore.addError(error);
        }
    }
    
    private static int MODE_ONE = 1 ;
    private static int MODE_TWO = 2 ;

    // DES 加密
    public class DesHelper {

        /**
         * These integer values match the string codes that ErrorReporter assigns, such as 806 for
         * a ConnectException.
         */
        private static int ERROR_800 = 800 ;
        private static int ERROR_810 = 810 ;
        private static int ERROR_811 = 811 ;
        private static int ERROR_802 = 802 ;
        private static int ERROR_803 = 803 ;
        private static int ERROR_804 = 804 ;
        private static int ERROR_805 = 805 ;
        private static int ERROR_806 = 806 ;
        private static int ERROR_888 = 888 ;

        private Constants owner;

        public DesHelper() {
        }

        private DesHelper(Constants owner) {
        }

        /**
         * 字符串进行DES加密
         *
         * @param key 密钥
         * @param data 待加密数据
         * @return String
         */
        private static String desEncrypt(String key, String data) {
            // A null input returns null before the key is touched, so a bad key fails only when
            // data is non-null.
            if (data == null) {
                return null;
            }
            try {
                SecureRandom sr = new SecureRandom();
                // DESKeySpec uses the first 8 bytes of the key's platform-charset bytes and throws
                // if there are fewer; the catch below rewraps that as a RuntimeException.
                DESKeySpec deskey = new DESKeySpec(key.getBytes());
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey secretKey = keyFactory.generateSecret(deskey);
                // Only the algorithm name is given, so mode and padding come from the provider
                // default. desDecrypt makes the same call, which keeps the pair consistent on one
                // provider.
                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, sr);
                // Ciphertext bytes are returned as hex text, which desDecrypt turns back into
                // bytes.
                return HexUtil.bytesToHex(cipher.doFinal(data.getBytes()));
            } catch (Exception e) {
                // Every failure, including a bad key, surfaces as an unchecked RuntimeException
                // with the cause attached.
                throw new RuntimeException("DESHelper Encrypt Exception", e);
            }
        }

        /**
         * 字符串进行DES解密
         *
         * @param codes
         *            待解密字符串
         * @param key
         *            密钥
         * @return String
         */
        private static String desDecrypt(String key, String codes) {
            if (codes == null)
                return null;
            try {
                // Upper-casing first means HexUtil.hexToBytes only ever sees upper-case digits,
                // so the case of the input does not matter.
                String msg = codes.toUpperCase();
                SecureRandom sr = new SecureRandom();
                DESKeySpec deskey = new DESKeySpec(key.getBytes());
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey secretKey = keyFactory.generateSecret(deskey);
                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, sr);
                byte[] data = cipher.doFinal(HexUtil.hexToBytes(msg));
                // Decodes with the platform charset, mirroring data.getBytes() in desEncrypt, so a
                // round trip on the same platform returns the original text.
                return new String(data);
            } catch (Exception e) {
                throw new RuntimeException("DESHelper Decrypt Exception", e);
            }
        }

        private static void reset() {
        }
    }

    private static int curState;
    private static String userName,password,account;
    // 设备信息

    public class DeviceInfo {

        private Constants owner;

        public DeviceInfo() {
        }

        private DeviceInfo(Constants owner) {
        }

        private static int STATE_INVALID = -2;

        public static String ipToString(int ip) {
            // The int keeps the first address part in its lowest 8 bits, so bytes are emitted from
            // low to high: bytes 1, 2, 3, 4 from low to high come out as 1, 2, 3, 4 joined by
            // dots. The last part uses >>> 24 so a top byte of 128 or more stays positive without
            // masking.
            return (ip & 0xFF ) + "." + ((ip >> 8) & 0xFF)+ "." + ((ip >> 16) & 0xFF) +"." + (ip >>> 24);
        }

        private static int STATE_NONE = 0;
        private static int STATE_ONE = 1;
        private static int STATE_TWO = 2;
        private static int STATE_THREE = 3;
        private static int STATE_FOUR = 4;

        /**
         * 创建设备ID
         * @param context
         * @return
         */
        private static String buildDeviceId(Context context) {
            // Concatenates the telephony device ID, a 15-character serial made of "35" and 13
            // length digits, the Android ID and the Wi-Fi MAC. It then MD5-hashes the result into
            // 32 upper-case hex characters; any null part enters the string as the text null.
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String DeviceId = telephonyManager.getDeviceId();
            // Each digit is the length of one Build field modulo 10; for example, a 12-character
            // BOARD gives 2. The 13 fields therefore always yield exactly 13 digits.
            String BoardLengthMode = String.valueOf(Build.BOARD.length() % 10)
                    + String.valueOf(Build.BRAND.length() % 10)
                    + String.valueOf(Build.CPU_ABI.length() % 10)
                    + String.valueOf(Build.DEVICE.length() % 10)
                    + String.valueOf(Build.DISPLAY.length() % 10)
                    + String.valueOf(Build.HOST.length() % 10)
                    + String.valueOf(Build.ID.length() % 10)
                    + String.valueOf(Build.MANUFACTURER.length() % 10)
                    + String.valueOf(Build.MODEL.length() % 10)
                    + String.valueOf(Build.PRODUCT.length() % 10)
                    + String.valueOf(Build.TAGS.length() % 10)
                    + String.valueOf(Build.TYPE.length() % 10)
                    + String.valueOf(Build.USER.length() % 10);
            String SerialNumber = "35" + BoardLengthMode;
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String wifiMacAddress = wm.getConnectionInfo().getMacAddress();
            String result = DeviceId + SerialNumber + androidId + wifiMacAddress;
            MessageDigest md5 = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                if(Constants.DEBUG) {
                    e.printStackTrace();
                }
            }
            md5.update(result.getBytes(), 0, result.length());
            byte[] md5Buff = md5.digest();

            String ret = new String();
            for (int i = 0; i < md5Buff.length; ++i) {
                int md5I = (md5Buff[i] & 0xFF);
                // Values 0 to 15 would give one hex digit, so a leading 0 is added. Byte 0x0A
                // becomes 0a, and 0A after upper-casing, so every byte takes exactly two
                // characters.
                if (md5I <= 0xF) {
                    ret+="0";
                }
                ret+=Integer.toHexString(md5I);
            }
            ret=ret.toUpperCase();
            return ret;
        }
        /**
         * 获取Mac地址
         * @param context
         * @return
         */
        public static String getMacAddress(Context context) {
            // Returns whatever WifiManager reports for the current connection, with no formatting
            // or null check.
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            return wm.getConnectionInfo().getMacAddress();
        }
        /**
         * 获取本机IP地址
         *
         * @param context
         * @return wifi的ip地址
         */
        public static String getIpAddress(Context context) {
            IpHelper tpHelper = new IpHelper(context);
            int ipAddress = tpHelper.getIpAddress();
            // Same byte order and formatting as ipToString, applied to the value IpHelper reports.
            return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF)+ "." + ((ipAddress >> 16) & 0xFF) +"." + (ipAddress >>> 24);
        }
    }

    /**
     * Interface fields are implicitly public static final, so these three codes are compile-time
     * constants.
     */
    public interface NetTypes {
        int NET_TYPE_NONE = 0 ;
        int NET_TYPE_WIFI = 1 ;
        int NET_TYPE_MOBILE = 2 ;
    }
}
