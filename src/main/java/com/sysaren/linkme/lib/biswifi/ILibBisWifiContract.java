/*
 * Declares the operations a Wi-Fi hotspot library offers to apps: setup and release, scanning and
 * filtered hotspot lists, single, list-based and automatic connection attempts, network checks and
 * background network detection, password sharing, user identity and listener registration.
 * Connection and check methods return void or a handle and report through the callback or listener
 * arguments they take. The nested Factory hands out one shared implementation object.
 */
package com.sysaren.linkme.lib.biswifi;

import android.content.Context;
import android.net.wifi.WifiInfo;

import com.sysaren.linkme.lib.biswifi.conn.ICompositeConnCallback;
import com.sysaren.linkme.lib.biswifi.conn.ISmartConnCallback;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.list.IListListener;
import com.sysaren.linkme.lib.biswifi.module.checknet.ICheck;
import com.sysaren.linkme.lib.biswifi.module.checknet.ICheckListener;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectCallback;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.password.PasswordMgr;
import com.sysaren.linkme.lib.biswifi.state.IStateListener;
import com.sysaren.linkme.lib.biswifi.state.States;
import com.sysaren.linkme.lib.biswifi.tool.log.ILog;
import com.sysaren.linkme.lib.biswifi.tool.map.WLocation;

import java.util.List;
import java.util.Map;

public interface ILibBisWifiContract {

    /**
     * The environment argument is a plain int; this package's WEnv defines STG as 0, UAT as 1 and
     * PRD as 2, and its setEnvironment ignores any other value.
     */
    void init(Context context, int iLibBisWifiEnvironment, String product, String channel);

    void release();

    boolean setWifiEnabled(Context context, boolean enable);

    void startScan();

    void stopScan();

    void setScanInterval(long scanInterval);

    void setCheckInterval(long checkInterval);

    boolean isWifiEnabled(Context context);

    boolean isWifiConnected(Context context);

    String getCurrentSSID(Context context);

    String decodePasswordWithEncode(String securityInfo, String key);

    /**
     * The list getters come in plain and Score forms over the same four groups: all, support,
     * recommend and ready.
     */
    List<WItem> getList();

    List<WItem> getSupportList();

    List<WItem> getRecommendList();

    List<WItem> getReadyList();

    List<WItem> getScoreSupportList();

    List<WItem> getScoreRecommendList();

    List<WItem> getScoreReadyList();

    List<WItem> getScoreList();

    WItem getItem(String ssid, String bssid);

    WItem getItemBySSID(String ssid);

    void updateList();

    /**
     * Size queries mirror the list groups; the ready and support counts also take a poor2Value
     * argument, and the recommend count a level.
     */
    int getListSize();

    int getReadyListSize();

    int getReadyListSize(int poor2Value);

    int getSupportListSize();

    int getSupportListSize(int poor2Value);

    int getRecommendListSize();

    int getRecommendListSize(int level);

    /**
     * Feature switches take a boolean and return nothing, so their current values cannot be read
     * back through this interface.
     */
    void setSupportPreShared(boolean support);

    void setSupportDecisionTree(boolean support);

    void setSupportTelecom3A(boolean support);

    void setFocusReady(boolean focusReady);

    void setLimitOfCmccWeb(boolean limitCmccWeb);

    void setDebug(boolean isDebug);

    void setAllowPutOpenPassword(boolean allow);

    void setAllowPutSharePassword(boolean allow);

    void addListListener(IListListener listener);

    void removeListListener(IListListener listener);

    void addStateListener(IStateListener listener);

    void removeStateListener(IStateListener listener);

    void setLog(ILog log);

    void startDetectNet();

    void stopDetectNet();

    void refreshDetectNet(boolean isFromWebView);

    void addNetDetectCallback(NetDetectCallback callback);

    void removeNetDetectCallback(NetDetectCallback callback);

    List<String> getDnsConfig();

    WifiInfo getValidWifiInfo(Context context);

    /**
     * connectLocal and connect each come in three forms: item only, item with a cmccPwd, and item
     * with both password and androidPwd, all ending with a timeout.
     */
    void connectLocal(WItem item, int timeout);

    void connectLocal(WItem item, String cmccPwd, int timeout);

    void connectLocal(WItem item, String password, String androidPwd, int timeout);

    void connect(WItem item, int timeout);

    void connect(WItem item, String cmccPwd, int timeout);

    void connect(WItem item, String password, String androidPwd, int timeout);

    /**
     * Each smart-connect call has two forms: one bounded by a count, the other by an expireTime
     * together with a String-to-Integer map and a String list.
     */
    void connectSmart(int smartTopN, int callbackTimeout, int count, ISmartConnCallback callback);

    void connectSmart(int smartTopN, int callbackTimeout, int expireTime, Map<String, Integer> map, List<String> list, ISmartConnCallback callback);

    void connectSmartSwitch(int smartTopN, int callbackTimeout, int count, ISmartConnCallback callback);

    void connectSmartSwitch(int smartTopN, int callbackTimeout, int expireTime, Map<String, Integer> map, List<String> list, ISmartConnCallback callback);

    void connectLuck(int luckTopN, int callbackTimeout, ICompositeConnCallback callback);

    /**
     * Takes a caller-supplied list with separate startTimeout and eachTimeout values and reports
     * to one composite callback.
     */
    void connect(List<WItem> list, int startTimeout, int eachTimeout, ICompositeConnCallback callback);

    void disconnect(WItem item);

    void disconnectWifi(Context context, String ssid);

    void disableWifi(Context context, String ssid);

    void forgetWifi(Context context, String ssid);

    void cancelConnect();

    /**
     * The check methods return an ICheck handle; the longer overloads add retryTimes and interval.
     */
    ICheck checkNetNormal(Context context, ICheckListener listener);

    ICheck checkNetNormal(Context context, int retryTimes, int interval, ICheckListener listener);

    ICheck checkNetWifi(Context context, String ssid, ICheckListener listener);

    ICheck checkNetWifi(Context context, String ssid, int retryTimes, int interval, ICheckListener listener);

    /**
     * Identity values are supplied one setter at a time; no matching getters are declared here.
     */
    void setUserOpenId(String openId);

    void setUserMobile(String mobile);

    void setUserDeviceId(String deviceId);

    void setUserSecurity(String security);

    void setUserRightTime(long rightTime);

    void setUserSessionId(String sessionId);

    void setUserGuestToken(String guestToken);

    void userLogOff();

    NetInfo getDetectNetInfo();

    WifiInfo getWifiInfo(Context context);

    WItem getCurrentItem();

    States getStateBySSID(String ssid);

    boolean isSupport(WItem item);

    boolean isReady(WItem item);

    boolean isRecommend(WItem item);

    void putSharePassword(WItem item, String password, PasswordMgr.PutPwdCallback callback);

    boolean checkPreSharedKey(Context context, String ssid);

    void setLocation(WLocation location);

    /**
     * single instance
     */
    class Factory {
        /**
         * Created eagerly during Factory's class initialization, which the JVM runs once even with
         * concurrent callers, so every getSingleInstance call returns this same object.
         */
        private static ILibBisWifiContract instance = new BisWifiContractImpl();

        public static ILibBisWifiContract getSingleInstance() {
            return instance;
        }
    }
}
