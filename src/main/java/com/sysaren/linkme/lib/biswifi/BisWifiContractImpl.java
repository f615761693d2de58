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

/**
 * Contract implementation that forwards every call to the static WiFiSdk.
 */
class BisWifiContractImpl implements ILibBisWifiContract {

    /**
     * This class holds no state of its own. Every call acts on the one static WiFiSdk, so separate
     * instances share everything.
     */
    @Override
    public WItem getCurrentItem() {
        return WiFiSdk.getCurrentItem();
    }

    @Override
    public void init(Context context, int envType, String product, String channel) {
        // All four init arguments reach WiFiSdk.init unchanged, with no null or range check here.
        WiFiSdk.init(context, envType, product, channel);
    }

    @Override
    public void addListListener(IListListener listener) {
        WiFiSdk.addListListener(listener);
    }

    @Override
    public void removeListListener(IListListener listener) {
        WiFiSdk.removeListListener(listener);
    }

    @Override
    public void addStateListener(IStateListener listener) {
        WiFiSdk.addStateListener(listener);
    }

    @Override
    public void addNetDetectCallback(NetDetectCallback callback) {
        WiFiSdk.addNetDetectCallback(callback);
    }

    @Override
    public void refreshDetectNet(boolean ignoreNetId) {
        WiFiSdk.refreshNetDetect(ignoreNetId);
    }

    @Override
    public void setSupportTelecom3A(boolean enabled) {
        WiFiSdk.setTelecom3aSupport(enabled);
    }

    @Override
    public void setDebug(boolean debug) {
        // This writes a static field, so the flag applies to the whole process and every instance
        // of this class, not just this one.
        WiFiSdk.logEnabled = debug;
    }

    @Override
    public void setLog(ILog log) {
        // This replaces whatever logger was set before on the static field, so the last caller
        // wins for all users of WiFiSdk.
        WiFiSdk.logger = log;
    }

    @Override
    public void setAllowPutSharePassword(boolean allow) {
        WiFiSdk.setAllowSharePassword(allow);
    }

    @Override
    public void setAllowPutOpenPassword(boolean allow) {
        WiFiSdk.setAllowOpenPassword(allow);
    }

    @Override
    public void setLimitOfCmccWeb(boolean tolerate) {
        // The flag goes to WiFiSdk.setLimitCmcc. The interface names and the SDK names differ
        // throughout this class, so check the target before changing either side.
        WiFiSdk.setLimitCmcc(tolerate);
    }

    @Override
    public void setSupportDecisionTree(boolean support) {
        WiFiSdk.setDecisionEnabled(support);
    }

    @Override
    public void setCheckInterval(long checkInterval) {
        // setCheckInterval feeds WiFiSdk.setCheckInterval, and setUserRightTime below feeds
        // WiFiSdk.setSyncTime. Keep these two pairings as they are when editing either method.
        WiFiSdk.setCheckInterval(checkInterval);
    }

    @Override
    public void setScanInterval(long scanInterval) {
        // The scan interval is passed unchanged, with no range or unit check here.
        WiFiSdk.setScanInterval(scanInterval);
    }

    @Override
    public void setFocusReady(boolean focusReady) {
        WiFiSdk.setFocusReady(focusReady);
    }

    @Override
    public void setSupportPreShared(boolean support) {
        WiFiSdk.setSupportPreShared(support);
    }

    @Override
    public void setUserSecurity(String key) {
        WiFiSdk.setSecurityKey(key);
    }

    @Override
    public void setUserRightTime(long rightTime) {
        WiFiSdk.setSyncTime(rightTime);
    }

    @Override
    public void setUserGuestToken(String token) {
        WiFiSdk.setGuestToken(token);
    }

    @Override
    public void setUserOpenId(String openId) {
        // openId goes to setUserId, and deviceId below goes to setDeviceId. Swapping these two
        // methods would change which value the SDK keeps as its user id.
        WiFiSdk.setUserId(openId);
    }

    @Override
    public void setUserMobile(String mobile) {
        // The mobile value becomes the SDK mobile. It is not the deviceId argument of
        // setUserDeviceId.
        WiFiSdk.setMobile(mobile);
    }

    @Override
    public void setUserDeviceId(String deviceId) {
        WiFiSdk.setDeviceId(deviceId);
    }

    @Override
    public void setUserSessionId(String sessionId) {
        WiFiSdk.setSessionId(sessionId);
    }

    @Override
    public void setLocation(WLocation location) {
        WiFiSdk.setLocation(location);
    }

    @Override
    public NetInfo getDetectNetInfo() {
        return WiFiSdk.getNetInfo();
    }

    @Override
    public List<String> getDnsConfig() {
        return WiFiSdk.getDnsList();
    }

    @Override
    public States getStateBySSID(String ssid) {
        return WiFiSdk.getState(ssid);
    }

    @Override
    public List<WItem> getScoreList() {
        return WiFiSdk.sortedItems();
    }

    @Override
    public List<WItem> getList() {
        return WiFiSdk.copyItems();
    }

    @Override
    public List<WItem> getSupportList() {
        return WiFiSdk.supportedItems();
    }

    @Override
    public List<WItem> getReadyList() {
        return WiFiSdk.availableItems();
    }

    @Override
    public List<WItem> getRecommendList() {
        return WiFiSdk.connectableItems();
    }

    @Override
    public List<WItem> getScoreReadyList() {
        return WiFiSdk.sortedAvailable();
    }

    @Override
    public List<WItem> getScoreSupportList() {
        return WiFiSdk.sortedSupported();
    }

    @Override
    public List<WItem> getScoreRecommendList() {
        return WiFiSdk.sortedConnectable();
    }

    /**
     * Every per-grade "size" method returns a count of the items with that grade from WiFiSdk, not
     * a list length. The grade reaches the SDK unchecked, so any bounds handling is up to WiFiSdk.
     */
    @Override
    public int getSupportListSize(int grade) {
        return WiFiSdk.countSupportedByGrade(grade);
    }

    @Override
    public int getListSize() {
        return WiFiSdk.getListSize();
    }

    /**
     * The no-argument size methods map to the available, supported and connectable counts, the
     * sizes of the lists returned by the getters with similar names.
     */
    @Override
    public int getReadyListSize() {
        return WiFiSdk.countAvailable();
    }

    @Override
    public int getSupportListSize() {
        return WiFiSdk.countSupported();
    }

    @Override
    public int getRecommendListSize(int grade) {
        return WiFiSdk.countConnectableByGrade(grade);
    }

    @Override
    public int getReadyListSize(int grade) {
        return WiFiSdk.countAvailableByGrade(grade);
    }

    @Override
    public int getRecommendListSize() {
        return WiFiSdk.countConnectable();
    }

    @Override
    public void updateList() {
        WiFiSdk.refreshList();
    }

    @Override
    public boolean isSupport(WItem item) {
        return WiFiSdk.isSupported(item);
    }

    @Override
    public boolean isReady(WItem item) {
        return WiFiSdk.isAvailable(item);
    }

    @Override
    public boolean isRecommend(WItem item) {
        return WiFiSdk.isItemConnectable(item);
    }

    @Override
    public void startDetectNet() {
        WiFiSdk.startNetDetect();
    }

    @Override
    public void stopDetectNet() {
        WiFiSdk.stopNetDetect();
    }

    @Override
    public void startScan() {
        WiFiSdk.startScan();
    }

    @Override
    public void stopScan() {
        WiFiSdk.stopScan();
    }

    @Override
    public void removeStateListener(IStateListener listener) {
        WiFiSdk.removeStateListener(listener);
    }

    @Override
    public void removeNetDetectCallback(NetDetectCallback callback) {
        WiFiSdk.removeNetDetectCallback(callback);
    }

    @Override
    public void cancelConnect() {
        WiFiSdk.cancelConnect();
    }

    /**
     * Each connect overload goes to a different SDK entry point, chosen by its arguments: item
     * only, one password, identity and password, or a list with timeout and perItemTimeoutMs.
     */
    @Override
    public void connect(WItem item, int timeoutMs) {
        WiFiSdk.connect(item, timeoutMs);
    }

    @Override
    public void connect(WItem item, String password, int timeoutMs) {
        WiFiSdk.connectWithPassword(item, password, timeoutMs);
    }

    @Override
    public void connect(WItem item, String identity, String password, int timeoutMs) {
        WiFiSdk.connectWithCredentials(item, identity, password, timeoutMs);
    }

    @Override
    public void connect(List<WItem> items, int timeout, int perItemTimeoutMs, ICompositeConnCallback callback) {
        WiFiSdk.compositeConnectList(items, timeout, perItemTimeoutMs, callback);
    }

    @Override
    public void connectSmart(int timeout, int gradeMask, int perItemTimeoutMs, ISmartConnCallback callback) {
        WiFiSdk.smartConnect(timeout, gradeMask, perItemTimeoutMs,callback);
    }

    @Override
    public void connectSmart(int timeout, int gradeMask, int perItemTimeoutMs, Map<String, Integer> ssidWeights, List<String> excludedSsids, ISmartConnCallback callback) {
        WiFiSdk.smartConnect(timeout, gradeMask, perItemTimeoutMs, ssidWeights, excludedSsids, callback);
    }

    @Override
    public void connectSmartSwitch(int timeout, int gradeMask, int perItemTimeoutMs, ISmartConnCallback callback) {
        WiFiSdk.smartConnectSwitch(timeout, gradeMask, perItemTimeoutMs,callback);
    }

    @Override
    public void connectSmartSwitch(int timeout, int gradeMask, int perItemTimeoutMs, Map<String, Integer> ssidWeights, List<String> excludedSsids, ISmartConnCallback callback) {
        WiFiSdk.smartConnectWithCurrent(timeout, gradeMask, perItemTimeoutMs, ssidWeights, excludedSsids, callback);
    }

    @Override
    public void connectLuck(int timeout, int perItemTimeoutMs, ICompositeConnCallback callback) {
        WiFiSdk.luckConnect(timeout, perItemTimeoutMs, callback);
    }

    /**
     * connectLocal forwards to the SDK connectLocal methods with the same arguments, keeping the
     * same overload shape as connect.
     */
    @Override
    public void connectLocal(WItem item, int timeoutMs) {
        WiFiSdk.connectLocal(item, timeoutMs);
    }

    @Override
    public void connectLocal(WItem item, String password, int timeoutMs) {
        WiFiSdk.connectLocalWithPassword(item, password, timeoutMs);
    }

    @Override
    public void connectLocal(WItem item, String identity, String password, int timeoutMs) {
        WiFiSdk.connectLocalWithCredentials(item, identity, password, timeoutMs);
    }

    /**
     * disconnect(item) maps to WiFiSdk.disconnect(item), while the no-argument cancelConnect
     * above maps to WiFiSdk.cancelConnect(). Keep the two apart.
     */
    @Override
    public void disconnect(WItem item) {
        WiFiSdk.disconnect(item);
    }

    @Override
    public ICheck checkNetNormal(Context context, int delayMs, int timeoutMs, ICheckListener listener) {
        return WiFiSdk.startCheckNet(context, delayMs, timeoutMs, listener);
    }

    @Override
    public ICheck checkNetNormal(Context context, ICheckListener listener) {
        return WiFiSdk.startCheckNet(context, listener);
    }

    @Override
    public ICheck checkNetWifi(Context context, String ssid, int delayMs, int timeoutMs, ICheckListener listener) {
        return WiFiSdk.startCheckNetForSsid(context, ssid, delayMs, timeoutMs, listener);
    }

    @Override
    public ICheck checkNetWifi(Context context, String ssid, ICheckListener listener) {
        return WiFiSdk.startCheckNetForSsid(context, ssid, listener);
    }

    @Override
    public WifiInfo getWifiInfo(Context context) {
        return WiFiSdk.getConnectionInfo(context);
    }

    @Override
    public WifiInfo getValidWifiInfo(Context context) {
        return WiFiSdk.getWifiInfo(context);
    }

    @Override
    public boolean isWifiEnabled(Context context) {
        return WiFiSdk.isWifiEnabled(context);
    }

    @Override
    public String getCurrentSSID(Context context) {
        return WiFiSdk.getCurrentSsid(context);
    }

    @Override
    public boolean isWifiConnected(Context context) {
        return WiFiSdk.isWifiConnected(context);
    }

    /**
     * The boolean is whatever WiFiSdk.setWifiEnabled returns for the requested state.
     */
    @Override
    public boolean setWifiEnabled(Context context, boolean enabled) {
        return WiFiSdk.setWifiEnabled(context, enabled);
    }

    @Override
    public void forgetWifi(Context context, String ssid) {
        WiFiSdk.forgetWifi(context,ssid);
    }

    /**
     * disableWifi disables the stored config through WiFiSdk.disableWifi, while disconnectWifi below
     * calls WiFiSdk.disconnectFromSsid. Neither turns the radio off.
     */
    @Override
    public void disableWifi(Context context, String ssid) {
        WiFiSdk.disableWifi(context,ssid);
    }

    @Override
    public void disconnectWifi(Context context, String ssid) {
        WiFiSdk.disconnectFromSsid(context,ssid);
    }

    @Override
    public void putSharePassword(WItem item, String sharePassword, PasswordMgr.PutPwdCallback callback) {
        WiFiSdk.putSharePassword(item,sharePassword,callback);
    }

    /**
     * Arguments go to decodePassword in the same order, encode first and seed second. Reordering them
     * changes the result.
     */
    @Override
    public String decodePasswordWithEncode(String encode, String seed) {
        return WiFiSdk.decodePassword(encode,seed);
    }

    @Override
    public WItem getItem(String ssid, String bssid) {
        return WiFiSdk.findItem(ssid, bssid);
    }

    @Override
    public WItem getItemBySSID(String ssid) {
        return WiFiSdk.findItemBySsid(ssid);
    }

    @Override
    public boolean checkPreSharedKey(Context context, String ssid) {
        return WiFiSdk.hasSavedConfig(context, ssid);
    }

    @Override
    public void userLogOff() {
        WiFiSdk.logout();
    }

    @Override
    public void release() {
        WiFiSdk.release();
    }
}
