/*
 * Gives the app one static entry point to the SDK's scan list, per-SSID state, connection manager
 * and feature modules. init must run first. It sets up logging, the environment values, the
 * network tracker, the map, the tracking listeners and the modules, then builds the list, state
 * and connection managers and one shared connection callback. Connect methods reach ConnManager
 * through private do* helpers with that callback, which refreshes status, cards and billing after
 * a successful finish and passes events on to the state manager. An account listener starts a
 * delayed billing check on logon; logout cancels it and stops billing, and release tears
 * everything down so init can run again.
 */
package com.sysaren.linkme.lib.biswifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import com.sysaren.linkme.lib.biswifi.conn.ConnManager;
import com.sysaren.linkme.lib.biswifi.conn.ICompositeConnCallback;
import com.sysaren.linkme.lib.biswifi.conn.IConnCallback;
import com.sysaren.linkme.lib.biswifi.conn.ISmartConnCallback;
import com.sysaren.linkme.lib.biswifi.conn.WConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnError;
import com.sysaren.linkme.lib.biswifi.conn.WConnEvent;
import com.sysaren.linkme.lib.biswifi.conn.WConnType;
import com.sysaren.linkme.lib.biswifi.database.SsidDao;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.list.IListListener;
import com.sysaren.linkme.lib.biswifi.list.WItemList;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.billing.BillingManager;
import com.sysaren.linkme.lib.biswifi.module.card.CardInfo;
import com.sysaren.linkme.lib.biswifi.module.card.CardManager;
import com.sysaren.linkme.lib.biswifi.module.checknet.ICheck;
import com.sysaren.linkme.lib.biswifi.module.checknet.ICheckListener;
import com.sysaren.linkme.lib.biswifi.module.checknet.NetCheck;
import com.sysaren.linkme.lib.biswifi.module.config.global.GlobalConfigMgr;
import com.sysaren.linkme.lib.biswifi.module.config.grade.GradeConfigMgr;
import com.sysaren.linkme.lib.biswifi.module.config.ssid.SsidConfigMgr;
import com.sysaren.linkme.lib.biswifi.module.connstatus.ConnStatusMgr;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectCallback;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectMgr;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.luck.LuckManager;
import com.sysaren.linkme.lib.biswifi.module.model.decision.DecisionManager;
import com.sysaren.linkme.lib.biswifi.module.netprobe.TrackManager;
import com.sysaren.linkme.lib.biswifi.module.password.PasswordMgr;
import com.sysaren.linkme.lib.biswifi.module.portal.PortalManager;
import com.sysaren.linkme.lib.biswifi.module.repo.SsidRepoMgr;
import com.sysaren.linkme.lib.biswifi.module.score.AppIdScoreMgr;
import com.sysaren.linkme.lib.biswifi.network.NetworkUtils;
import com.sysaren.linkme.lib.biswifi.network.WifiNetworkTracker;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.state.IStateListener;
import com.sysaren.linkme.lib.biswifi.state.StateManager;
import com.sysaren.linkme.lib.biswifi.state.States;
import com.sysaren.linkme.lib.biswifi.third.wifiin.WifiinSdkHelper;
import com.sysaren.linkme.lib.biswifi.tool.log.ILog;
import com.sysaren.linkme.lib.biswifi.tool.log.LogAdapter;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.tool.map.DefaultMapProvider;
import com.sysaren.linkme.lib.biswifi.tool.map.MapManager;
import com.sysaren.linkme.lib.biswifi.tool.map.WLocation;
import com.sysaren.linkme.lib.biswifi.tool.track.DebugTrackLogger;
import com.sysaren.linkme.lib.biswifi.tool.track.TrackDispatcher;
import com.sysaren.linkme.lib.biswifi.tool.track.TrackReporter;
import com.sysaren.linkme.lib.biswifi.util.AppVersionUtil;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static entry point for the SDK. Everything here assumes init has run: wifiList, stateMgr,
 * connMgr and defaultConnCallback are assigned only there, so calling list, state or connect
 * methods earlier throws NullPointerException. release does not null these fields; after it, init
 * builds fresh instances.
 */
class WiFiSdk {

    /**
     * Read only inside init. Changing these after init has no effect until release and a new
     * init.
     */
    public static boolean logEnabled = false;
    /**
     * When logging is enabled and this is null, configureLog installs a LogAdapter instead; when
     * logging is disabled this value is not used at all.
     */
    public static ILog logger = null;

    /**
     * Kept from init for logout and smartConnectWithCurrent, which take no Context of their own;
     * it stays null until init runs.
     */
    private static Context appContext;
    /**
     * Guards init against repeat calls: set true at the start of init and back to false at the end
     * of release.
     */
    private static boolean initialized = false;
    private static ConnManager connMgr;
    /**
     * The callback that every public connect, smart, luck and composite method here passes to
     * ConnManager; it is built in init and captures the Context given there.
     */
    private static IConnCallback defaultConnCallback;
    private static StateManager stateMgr;
    /**
     * The same instance is handed to StateManager and ConnStatusMgr in init, so list queries here,
     * state tracking and connection status all read one list.
     */
    private static WItemList wifiList;
    /**
     * Holds the most recent post-logon billing task so logout can cancel it; null when none was
     * started or after it was cancelled.
     */
    private static BillingAfterLogonTask billingChecker;


    /**
     * Outside production each tracked event goes to both a DebugTrackLogger and a TrackReporter;
     * in production only the reporter is added.
     */
    private static void initTracking() {
        if (!WEnv.isPrd()) {
            TrackDispatcher.addListener(new DebugTrackLogger());
        }
        TrackDispatcher.addListener(new TrackReporter());
    }

    /**
     * Clears the listeners on AccountManager, which includes the one added in initModules. Without
     * this, each init after a release would add another listener and run the logon work twice.
     */
    private static void releaseModules(){
        AccountManager.getInstance().clearListeners();
        // LuckManager and NetDetectMgr are released here because initModules calls init on them
        // again on the next init.
        LuckManager.getInstance().release();
        NetDetectMgr.getInstance().release();
    }

    /**
     * Called only from the logon branch of the account listener, together with the grade, card and
     * portal refreshes.
     */
    private static void initSsidConfig(){
        SsidConfigMgr.getInstance().requestUpdate();
    }

    private static void initGradeConfig(){
        GradeConfigMgr.getInstance().updateFromServer();
    }

    /**
     * The result is only logged; neither outcome retries or changes any state here.
     */
    private static void updatePortalConfig(){
        PortalManager.getInstance().refreshPortal(new PortalManager.PortalCallback() {
            @Override
            public void onSuccess() {
                WLogger.debug("WiFiSDK", "update all portal success.");
            }

            @Override
            public void onError(int errorCode, String desc) {
                WLogger.debug("WiFiSDK", "update all portal fail.code:" + errorCode + ", message:" + desc);
            }
        });
    }

    /**
     * 获取WItem的Int值
     */
    public static int countSupportedByGrade(int grade){
        // Delegates to the shared list's count for the given grade; like the other list queries it
        // needs init, because wifiList is null before then.
        return wifiList.countByGrade(grade);
    }

    /**
     * 通过SSID和BSSID查找Item
     */
    public static WItem findItem(String ssid, String bssid) {
        return wifiList.findBySsidBssid(ssid, bssid);
    }

    /**
     * 启动网络检测
     */
    public static ICheck startCheckNet(Context context, int delayMs, int timeoutMs, ICheckListener callback) {
        // Each overload forwards straight to NetCheck.start and returns its ICheck handle; these
        // use no field set by init, so they work with any Context passed in.
        return NetCheck.start(context, delayMs, timeoutMs, callback);
    }

    /**
     * 启动网络检测
     */
    public static ICheck startCheckNet(Context context, ICheckListener callback) {
        return NetCheck.start(context, callback);
    }

    /**
     * 检测某个ssid的网络状态
     */
    public static ICheck startCheckNetForSsid(Context context, String ssid, int delayMs, int timeoutMs, ICheckListener callback) {
        return NetCheck.start(context, ssid, delayMs, timeoutMs, callback);
    }

    /**
     * This overload leaves delay and timeout to NetCheck; BillingAfterLogonTask uses it with the
     * SSID exactly as WifiInfo reports it.
     */
    public static ICheck startCheckNetForSsid(Context context, String ssid, ICheckListener callback) {
        return NetCheck.start(context, ssid, callback);
    }

    /**
     * Shuts down the list, state, connection, modules, map and tracking, then allows init to run
     * again. Fields keep their old objects until init replaces them.
     */
    public static void release(){
        WLogger.info("WiFiSDK", "release.");
        // The null checks let release run before any init, or twice in a row, without throwing.
        if(wifiList != null){
            wifiList.release();
        }
        if(stateMgr != null){
            stateMgr.clear();
        }
        if(connMgr != null){
            connMgr.release();
        }
        // Runs unconditionally and clears all AccountManager listeners, including any added by the
        // app itself.
        releaseModules();
        MapManager.stopMap();
        // initTracking adds listeners on every init. Clearing them here keeps a later init from
        // reporting each event twice.
        TrackDispatcher.clearListeners();
        // The tracker was the first thing init set up; it is released last, just before the flag
        // is reset.
        WifiNetworkTracker.getInstance().release();
        // Only after this reset does the next init build a new list, state manager, connection
        // manager and default callback.
        initialized = false;
    }

    /**
     * Passes no SSID weights and no excluded SSIDs.
     */
    public static void smartConnect(int timeout, int gradeMask, int perItemTimeoutMs, ISmartConnCallback smartCallback){
        doSmartConnect(timeout, gradeMask, perItemTimeoutMs, null, null, defaultConnCallback, smartCallback);
    }

    private static void doSmartConnect(int timeout, int gradeMask, int perItemTimeoutMs,
                                           Map<String, Integer> ssidWeights,
                                           List<String> excludedSsids,
                                           IConnCallback callback,
                                           ISmartConnCallback smartCallback) {
        // Passes the shared wifiList to ConnManager together with the options; null weights and
        // null exclusions reach ConnManager unchanged.
        connMgr.smartConnect(wifiList, timeout, gradeMask, perItemTimeoutMs, ssidWeights, excludedSsids, callback, smartCallback);
    }

    public static void smartConnect(int timeout, int gradeMask, int perItemTimeoutMs,
                                           Map<String, Integer> ssidWeights,
                                           List<String> excludedSsids,
                                           ISmartConnCallback smartCallback) {
        // The caller's weight map and exclusion list are passed as given and not changed here,
        // unlike in smartConnectWithCurrent.
        doSmartConnect(timeout, gradeMask, perItemTimeoutMs, ssidWeights, excludedSsids, defaultConnCallback, smartCallback);
    }

    public static void luckConnect(int timeout, int perItemTimeoutMs, ICompositeConnCallback compositeCallback){
        doLuckConnect(timeout, perItemTimeoutMs, defaultConnCallback, compositeCallback);
    }

    private static void doLuckConnect(int timeout, int perItemTimeoutMs, IConnCallback callback, ICompositeConnCallback compositeCallback){
        // Luck connect takes no grade mask, weights or exclusions; only the shared list and the
        // two timeouts.
        connMgr.luckConnect(wifiList, timeout, perItemTimeoutMs, callback, compositeCallback);
    }

    public static void setSyncTime(long syncTime){
        AccountManager.getInstance().setSyncTime(syncTime);
    }

    /**
     * The steps run in a set order: logging first so later steps can log, then WEnv, because
     * initTracking and later key choices read the environment. Modules are set up before the list,
     * state and connection managers, and ConnStatusMgr is set up last with the finished list. Only
     * the first call after start or after release does any work.
     */
    public static void init(final Context context, int envType, String productType, String channelName){
        if(initialized){
            WLogger.debug("WiFiSDK", "already init.");
            return;
        }
        // The flag is set before any work, so if a later step throws, further init calls return
        // early without finishing setup.
        initialized = true;

        appContext = context;
        // Reads logEnabled and logger as they are at this moment; later changes to them are not
        // picked up.
        configureLog(logEnabled, logger);
        WLogger.info("WiFiSDK", "init. Ver:2.1.7, Env:" + envType);

        //WiFi环境参数
        WEnv.setEnvironment(envType);
        WEnv.product = productType;
        WEnv.channel = channelName;
        WEnv.versionName = AppVersionUtil.getVersionName(context);
        // The version code is stored as a string in WEnv.
        WEnv.versionCode = String.valueOf(AppVersionUtil.getVersionCode(context));

        WifiNetworkTracker.getInstance().init(context);

        initMap(context);
        // Must follow WEnv.setEnvironment, since initTracking reads WEnv.isPrd to decide whether
        // to add the debug logger.
        initTracking();
        // Registers the account listener before wifiList exists; the listener's branches do not
        // read wifiList.
        initModules(context);

        wifiList = new WItemList(context);
        stateMgr = new StateManager(context, wifiList);
        connMgr = new ConnManager(context);

        // For a valid connect event, an uncontinuable error other than cancel marks the item as
        // failed. A CONNECT_FINISH with ERROR_OK marks it as connected and starts card, repo,
        // decision, billing and track work. Any other combination changes no status here. Every
        // event, valid or not, then goes to the state manager.
        defaultConnCallback = new IConnCallback() {
            @Override
            public void onConnectStatus(WItem item, WConnDetail detail) {
                if(WConnEvent.ConnectEvent.isValid(detail.event)){
                    if(WConnError.isUnContinuable(detail.error)){
                        // A cancel is uncontinuable but is not recorded as a failed connection, so
                        // the item's status stays as it was.
                        if(detail.error != WConnError.ERROR_CANCEL){
                            ConnStatusMgr.getInstance().updateStatus(item, false);
                        }
                    }else if(detail.event == WConnEvent.ConnectEvent.CONNECT_FINISH && detail.error == WConnError.ERROR_OK){
                        ConnStatusMgr.getInstance().updateStatus(item, true);
                        // For this connection type, updateTelecomCard first fetches a valid card
                        // for one WifiType and then refreshes all cards with no delay, whether the
                        // fetch succeeds or fails; other types refresh all cards after 1000 ms.
                        if (detail.type == WConnType.ChinaTelecom) {
                            updateTelecomCard(context);
                        } else {
                            updateCardsDelayed(context, 1000L);
                        }
                        SsidRepoMgr.getInstance().update(1000, false);
                        DecisionManager.getInstance().refresh();

                        // Local connections are excluded from both billing and TrackManager; for
                        // the rest, billing gets the location read at the moment of success.
                        if(detail.type != WConnType.Local){
                            BillingManager.getInstance().startBilling(context, item, detail, MapManager.getCurrentLocation());
                        }

                        if(detail.type != WConnType.Local){
                            TrackManager.getInstance(context).start(item);
                        }
                    }
                }
                // The state manager is updated after the status and refresh work above, so its
                // listeners see the event after ConnStatusMgr has changed.
                if(stateMgr != null){
                    stateMgr.updateConnState(item, detail);
                }
            }
        };

        // ConnStatusMgr gets the same list; the default callback above calls it, so this runs
        // before any connect call can finish.
        ConnStatusMgr.getInstance().init(context, wifiList);
    }

    /**
     * 更新wifi配置
     */
    public static void disconnectFromSsid(Context context, String ssid) {
        // Forwards the caller's Context to WifiUtils and uses no field set by init.
        WifiUtils.disconnectFromSsid(context, ssid);
    }

    /**
     * 连接一个Item
     */
    public static void connect(WItem item, int timeoutMillis){
        // Each public connect method maps to the ConnManager method of the same name with the
        // default callback; the Local variants below differ only in the ConnManager method they
        // call.
        doConnect(item, timeoutMillis, defaultConnCallback);
    }

    private static void doConnect(WItem item, int timeout, IConnCallback callback){
        connMgr.connect(item, timeout, callback);
    }

    /**
     * 连接指定Item、指定密码
     */
    public static void connectWithPassword(WItem item, String pwd, int timeoutMillis){
        doConnectWithPassword(item, pwd, timeoutMillis, defaultConnCallback);
    }

    private static void doConnectWithPassword(WItem item, String pwd, int timeout, IConnCallback callback){
        connMgr.connectWithPassword(item, pwd, timeout, callback);
    }

    public static void putSharePassword(WItem item, String pwd, PasswordMgr.PutPwdCallback callback){
        PasswordMgr.getInstance().putSharePassword(item, pwd, callback);
    }

    /**
     * 连接指定Item、指定帐户名/密码
     */
    public static void connectWithCredentials(WItem item, String accountName, String accountPwd, int timeoutMillis){
        doConnectWithCredentials(item, accountName, accountPwd, timeoutMillis, defaultConnCallback);
    }

    private static void doConnectWithCredentials(WItem item, String accountName, String accountPwd, int timeout, IConnCallback callback){
        connMgr.connectWithCredentials(item, accountName, accountPwd, timeout, callback);
    }

    public static void addListListener(IListListener listener){
        // Listeners are added to the current list instance; after release and a new init they must
        // be added again to the new list.
        wifiList.addListener(listener);
    }

    /**
     * 设置NetDetect回调
     */
    public static void addNetDetectCallback(NetDetectCallback callback){
        // Goes to the NetDetectMgr singleton rather than to a field built in init.
        NetDetectMgr.getInstance().addCallback(callback);
    }

    public static void addStateListener(IStateListener listener){
        // The listener belongs to the current StateManager; init after release builds a new one
        // that does not carry old listeners.
        stateMgr.addListener(listener);
    }

    public static void setLocation(WLocation location){
        MapManager.setLocation(location);
    }

    public static void setDeviceId(String deviceId){
        AccountManager.getInstance().setDeviceId(deviceId);
    }

    public static void compositeConnectList(List<WItem> itemList, int timeout, int perItemTimeoutMs, ICompositeConnCallback compositeCallback){
        doCompositeConnectList(itemList, timeout, perItemTimeoutMs, defaultConnCallback, compositeCallback);
    }

    private static void doCompositeConnectList(List<WItem> itemList, int timeout, int perItemTimeoutMs, IConnCallback callback, ICompositeConnCallback compositeCallback){
        connMgr.compositeConnectList(itemList, timeout, perItemTimeoutMs, callback, compositeCallback);
    }

    public static void setSupportPreShared(boolean support){
        wifiList.setSupportPreShared(support);
    }

    /**
     * When disabled, no logger is set, so WLogger keeps whatever logger it already had.
     */
    private static void configureLog(boolean enabled, ILog logger){
        WLogger.setEnabled(enabled);
        if(enabled){
            if(logger == null){
                WLogger.setLogger(new LogAdapter());
            }else{
                WLogger.setLogger(logger);
            }
        }
    }

    public static boolean isWifiEnabled(Context context) {
        return WifiUtils.isWifiEnabled(context);
    }

    public static boolean setWifiEnabled(Context context, boolean enabled){
        return WifiUtils.setWifiEnabled(context, enabled);
    }

    public static boolean isSupported(WItem item){
        return wifiList.isSupported(item);
    }

    public static int countAvailableByGrade(int grade){
        return wifiList.countAvailableByGrade(grade);
    }

    /**
     * Both strings are passed unchanged to SecureUtils.decryptByVersion, and its result is
     * returned as is.
     */
    public static String decodePassword(String byteKey, String componentKey) {
        return SecureUtils.decryptByVersion(byteKey, componentKey);
    }

    /**
     * Billing is stopped while the account is still logged in, before AccountManager logs out; a
     * post-logon billing check still waiting is cancelled first.
     */
    public static void logout() {
        checkBillingAfterLogon(appContext, false);
        // Uses appContext, so this needs init to have run with a Context.
        stopBillingBeforeLogoff(appContext);
        AccountManager.getInstance().logout();
    }

    /**
     * Goes through smartConnectWithCurrent, so the current SSID is weighted here. smartConnect
     * passes null weights and excluded lists straight through instead.
     */
    public static void smartConnectSwitch(int timeout, int gradeMask, int perItemTimeoutMs,
                                             ISmartConnCallback smartCallback){
        smartConnectWithCurrent(timeout, gradeMask, perItemTimeoutMs, null, null, smartCallback);
    }

    private static void doSmartConnectSwitch(int timeout, int gradeMask, int perItemTimeoutMs,
                                            Map<String, Integer> ssidWeights,
                                            List<String> excludedSsids,
                                            IConnCallback callback,
                                            ISmartConnCallback smartCallback) {
        // Differs from doSmartConnect only in calling ConnManager.smartConnectSwitch.
        connMgr.smartConnectSwitch(wifiList, timeout, gradeMask, perItemTimeoutMs, ssidWeights, excludedSsids, callback, smartCallback);
    }

    public static void smartConnectWithCurrent(int timeout, int gradeMask, int perItemTimeoutMs,
                                               Map<String, Integer> ssidWeights,
                                               List<String> excludedSsids,
                                               ISmartConnCallback smartCallback) {
        // Read from appContext, which is null before init.
        String ssid = getCurrentSsid(appContext);
        // A null or empty current SSID adds no weight, and the arguments go through unchanged.
        if(ssid != null && ssid.length() > 0){
            if(ssidWeights == null){
                ssidWeights = new HashMap<String, Integer>();
            }
            // When the caller passes a map, it is changed in place. Example: current SSID "A" with
            // weights null gives a new map {"A": Integer.MIN_VALUE}; with {"A": 5} the existing
            // weight is kept, and with {"B": 2} it becomes {"B": 2, "A": MIN_VALUE}.
            if(!ssidWeights.containsKey(ssid)){
                ssidWeights.put(ssid, Integer.MIN_VALUE); //add current ssid with the lowest weight
            }
        }
        doSmartConnectSwitch(timeout, gradeMask, perItemTimeoutMs, ssidWeights, excludedSsids, defaultConnCallback, smartCallback);
    }

    public static void setScanInterval(long interval){
        wifiList.setScanInterval(interval);
    }

    private static void updateCardsDelayed(final Context context, long delayMs){
        // Every successful refresh runs initThirdParty, so the member binding is repeated after
        // each card refresh, whether it was started by logon, by state 4 or by a connection.
        CardManager.getInstance().refreshCards(delayMs, new CardManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                WLogger.debug("WiFiSDK", "update all card success.");
                initThirdParty(context);
            }

            @Override
            public void onError(int errorCode, String desc) {
                WLogger.debug("WiFiSDK", "update all card fail.code:" + errorCode + ", message:" + desc);
            }
        });
    }

    /**
     * 删除wifi配置
     */
    public static void disableWifi(Context context, String ssid) {
        // Disables the saved networks for this SSID through WifiUtils and leaves them saved.
        WifiUtils.disableNetworksBySsid(context, ssid);
    }

    public static void connectLocal(WItem item, int timeoutMillis){
        doConnectLocal(item, timeoutMillis, defaultConnCallback);
    }

    private static void doConnectLocal(WItem item, int timeout, IConnCallback callback){
        connMgr.connectLocal(item, timeout, callback);
    }

    public static void connectLocalWithPassword(WItem item, String pwd, int timeoutMillis){
        doConnectLocalWithPassword(item, pwd, timeoutMillis, defaultConnCallback);
    }

    private static void doConnectLocalWithPassword(WItem item, String pwd, int timeout, IConnCallback callback){
        connMgr.connectLocalWithPassword(item, pwd, timeout, callback);
    }

    public static void connectLocalWithCredentials(WItem item, String accountName, String accountPwd, int timeoutMillis){
        doConnectLocalWithCredentials(item, accountName, accountPwd, timeoutMillis, defaultConnCallback);
    }

    private static void doConnectLocalWithCredentials(WItem item, String accountName, String accountPwd, int timeout, IConnCallback callback){
        connMgr.connectLocalWithCredentials(item, accountName, accountPwd, timeout, callback);
    }

    public static void removeListListener(IListListener listener){
        wifiList.removeListener(listener);
    }

    public static void removeNetDetectCallback(NetDetectCallback callback){
        NetDetectMgr.getInstance().removeCallback(callback);
    }

    public static void removeStateListener(IStateListener listener){
        stateMgr.removeListener(listener);
    }

    public static void setUserId(String userId){
        AccountManager.getInstance().setUserId(userId);
    }

    public static void setFocusReady(boolean enabled){
        wifiList.setFocusReady(enabled);
    }

    public static boolean isWifiConnected(Context context) {
        return NetworkUtils.isWifiConnected(context);
    }

    public static boolean isAvailable(WItem item){
        return wifiList.isAvailable(item);
    }

    public static int countConnectableByGrade(int grade){
        return wifiList.countConnectableByGrade(grade);
    }

    public static WifiInfo getConnectionInfo(Context context) {
        return WifiUtils.getConnectionInfo(context);
    }

    public static void startScan() {
        WLogger.debug("WiFiSDK", "start scan.");
        // Starts the list's own scanning; stopScan stops it, and refreshList asks for one manual
        // scan instead.
        wifiList.start();
    }

    public static void setCheckInterval(long checkInterval){
        wifiList.setCheckInterval(checkInterval);
    }

    /**
     * Removes the saved networks with this SSID. disableWifi only disables them.
     */
    public static void forgetWifi(Context context, String ssid) {
        WifiUtils.removeNetworksBySsid(context, ssid);
    }

    /**
     * True starts a new task and keeps it in billingChecker. False cancels the kept task and
     * clears it, and does nothing if none is kept. Called with true on account state 1, with false
     * at log-off.
     */
    private static void checkBillingAfterLogon(Context context, boolean isLogon) {
        WLogger.debug("WiFiSDK", "check billing after logon");
        if (isLogon) {
            // A new task replaces the reference; a task kept earlier is not cancelled here.
            billingChecker = new BillingAfterLogonTask();
            billingChecker.start(context);
        } else {
            if (null != billingChecker) {
                billingChecker.cancel();
                billingChecker = null;
            }
        }
    }

    public static void setMobile(String mobile){
        AccountManager.getInstance().setMobile(mobile);
    }

    public static void setLimitCmcc(boolean limitCmcc){
        wifiList.setLimitCmcc(limitCmcc);
    }

    public static boolean isItemConnectable(WItem item){
        return wifiList.isConnectable(item);
    }

    public static WifiInfo getWifiInfo(Context context) {
        return WifiUtils.getConnectedInfo(context);
    }

    public static void stopScan() {
        WLogger.debug("WiFiSDK", "stop scan.");
        wifiList.stop();
    }

    public static void disconnect(WItem item){
        connMgr.disconnect(item);
    }

    public static void setSessionId(String sessionId){
        AccountManager.getInstance().setSessionId(sessionId);
    }

    public static void setAllowSharePassword(boolean enabled){
        PasswordMgr.getInstance().setAllowPutSharePassword(enabled);
    }

    public static boolean hasSavedConfig(Context context, String ssid) {
        WifiConfiguration configuration = WifiUtils.findConfiguration(context, ssid);
        // A config must exist, have a real network id, not -1, and carry a non-null pre-shared
        // key; a saved config without a pre-shared key yields false.
        return (configuration != null && (configuration.networkId != -1) && (configuration.preSharedKey != null));
    }

    public static int getListSize(){
        return wifiList.size();
    }

    public static String getCurrentSsid(Context context) {
        return WifiUtils.getCurrentSsid(context);
    }

    public static void setSecurityKey(String securityKey){
        AccountManager.getInstance().setSecurityKey(securityKey);
    }

    public static void setAllowOpenPassword(boolean enabled){
        PasswordMgr.getInstance().setAllowPutOpenPassword(enabled);
    }

    public static int countSupported(){
        return wifiList.countSupported();
    }

    public static void setGuestToken(String guestToken){
        AccountManager.getInstance().setGuestToken(guestToken);
    }

    public static void setTelecom3aSupport(boolean support){
        // Sets a global WEnv flag directly, so it takes effect whether or not init has run.
        WEnv.Flags.telecom3aEnabled = support;
        WLogger.debug("WiFiSDK", "set support telecom 3a " + support);
    }

    public static int countAvailable(){
        return wifiList.countAvailable();
    }

    /**
     * 查找缓存的WItem
     */
    public static WItem findItemBySsid(String ssid) {
        return wifiList.findBySsid(ssid);
    }

    public static void setDecisionEnabled(boolean enabled){
        DecisionManager.getInstance().setTreeEnabled(enabled);
    }

    public static int countConnectable(){
        return wifiList.countConnectable();
    }

    public static States getState(String ssid) {
        // Per-SSID states come from the current StateManager, which needs init.
        return stateMgr.getStates(ssid);
    }

    private static void initMap(Context context) {
        // The provider is set before startMap; MapManager.stopMap in release stops it again.
        MapManager.setMapProvider(new DefaultMapProvider());
        MapManager.startMap();
    }

    public static void refreshNetDetect(boolean ignoreNetId){
        NetDetectMgr.getInstance().refresh(ignoreNetId);
    }

    public static List<WItem> copyItems(){
        return wifiList.copyItems();
    }

    private static void initModules(final Context context){
        GlobalConfigMgr.getInstance().init(context);
        SsidConfigMgr.getInstance().init(context);
        GradeConfigMgr.getInstance().init(context);
        CardManager.getInstance().setContext(context);
        PortalManager.getInstance().init(context);
        // Only states 1, 2 and 4 trigger work: 1 runs the full logon refresh and the billing
        // check, 2 clears cards, 4 refreshes cards with no delay. State 3 and any other value do
        // nothing.
        AccountManager.getInstance().addListener(new AccountManager.ChangeListener() {
            @Override
            public void onStateChanged(int newState) {
                if(newState == 1){
                    initSsidConfig();
                    initGradeConfig();
                    // Cards are refreshed with no delay; on success this also binds the
                    // third-party member through initThirdParty.
                    updateCardsDelayed(context, 0L);
                    updatePortalConfig();
                    DecisionManager.getInstance().refresh();
                    // Started last, after the refreshes have been requested; the task waits 3000
                    // ms on its own thread before it looks at the connection.
                    checkBillingAfterLogon(context, true);
                }else if(newState == 2){
                    CardManager.getInstance().clearCards();
                }else if(newState == 3){
                } else if(newState == 4){
                    updateCardsDelayed(context, 0L);
                }
            }
        });
        // These run after the account listener is registered, and in the order shown; NetDetectMgr
        // and LuckManager are the ones releaseModules releases.
        AppIdScoreMgr.getInstance().refresh(context);
        LuckManager.getInstance().init(context);
        SsidRepoMgr.getInstance().init(context);
        NetDetectMgr.getInstance().init(context);
        DecisionManager.getInstance().init(context);
    }

    public static List<WItem> sortedItems(){
        return wifiList.sortedItems();
    }

    private static void updateTelecomCard(final Context context) {
        // Whichever callback runs, it ends in a full card refresh with zero delay, so a failed
        // fetch still refreshes the card list.
        CardManager.getInstance().fetchValidCard(false, WifiType.ChinaNet.getId(), 1000, new CardManager.CardInfoCallback() {
            @Override
            public void onCardLoaded(CardInfo cardInfo) {
                WLogger.debug("WiFiSDK", "update telecom card success.");
                updateCardsDelayed(context, 0L);
            }

            @Override
            public void onError(int errorCode, String desc) {
                WLogger.debug("WiFiSDK", "update telecom card fail.code:" + errorCode + ", message:" + desc);
                updateCardsDelayed(context, 0L);
            }
        });
    }

    public static List<WItem> supportedItems(){
        return wifiList.supportedItems();
    }

    /**
     * The key is chosen by WEnv.isStg, so the staging check must match the environment passed to
     * init. Binding is skipped when the device key is null or empty.
     */
    private static void initThirdParty(Context context){
        String wifiinKey;
        if(WEnv.isStg()){
            wifiinKey = "YOUR_STG_APP_KEY";
        }else{
            wifiinKey = "YOUR_PRD_APP_KEY";
        }
        // Read after a successful card refresh, since initThirdParty is only called from
        // updateCardsDelayed's success path.
        String memberId = CardManager.getInstance().getDeviceKey();
        if(memberId != null && memberId.length() > 0){
            WifiinSdkHelper.bindMember(context, wifiinKey, memberId, null);
        }
    }

    public static List<WItem> sortedSupported(){
        return wifiList.sortedSupported();
    }

    private static void stopBillingBeforeLogoff(Context context) {
        WLogger.debug("WiFiSDK", "stop billing before logoff");
        // Called from logout before AccountManager.logout, so billing stops while account data is
        // still set.
        BillingManager.getInstance().stopBilling(context);
    }

    public static List<WItem> availableItems(){
        return wifiList.availableItems();
    }

    public static List<WItem> sortedAvailable(){
        return wifiList.sortedAvailable();
    }

    public static List<WItem> connectableItems(){
        return wifiList.connectableItems();
    }

    public static List<WItem> sortedConnectable(){
        return wifiList.sortedConnectable();
    }

    public static WItem getCurrentItem(){
        return wifiList.currentItem();
    }

    public static void refreshList() {
        wifiList.scanManual();
    }

    public static void startNetDetect(){
        NetDetectMgr.getInstance().start();
    }

    public static void stopNetDetect(){
        NetDetectMgr.getInstance().stop();
    }

    public static NetInfo getNetInfo(){
        return NetDetectMgr.getInstance().getNetInfo();
    }

    public static void cancelConnect(){
        connMgr.cancelConnect();
    }

    public static List<String> getDnsList() {
        return GlobalConfigMgr.getInstance().getDnsList();
    }

    /**
     * After a 3000 ms wait, and only if not cancelled, it looks up the current connection's item
     * in the list and then in the database. If paSupport is 1, it starts billing at once for the
     * ShangHu and Shared types, and for other types only when a net check for that SSID reports 1.
     * cancel only stops work at those two checks; billing already started is not undone here.
     */
    private static class BillingAfterLogonTask {

        /**
         * Written by cancel on the caller's thread and read on the worker thread at the two
         * checkpoints.
         */
        private boolean active;

        public void cancel(){
            this.active = false;
        }

        public void start(final Context context){
            // Set before the thread starts, so the first check sees true unless cancel runs during
            // the wait.
            active = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TimeUtils.sleep(3000L);
                    if(active){
                        WifiInfo info = WiFiSdk.getWifiInfo(context);
                        if(info != null){
                            final String ssid = info.getSSID();
                            String bssid = info.getBSSID();
                            // The list lookup uses the SSID as WifiInfo reports it, which on
                            // Android may include surrounding quotes; the database fallback strips
                            // them first.
                            WItem item = WiFiSdk.findItemBySsid(ssid);
                            if(item == null){
                                item = SsidDao.getItemById(context, WifiUtils.stripQuotes(ssid), bssid);
                            }
                            // Items that are not found, or whose paSupport is not 1, get no
                            // billing.
                            if(item != null && item.paSupport == 1){
                                if(item.wifiType == WifiType.ShangHu || item.wifiType == WifiType.Shared){
                                    BillingManager.getInstance().startBilling(context, item, null, MapManager.getCurrentLocation());
                                }else{
                                    // A final copy is needed because the anonymous listener
                                    // captures it.
                                    final WItem billedItem = item;
                                    NetCheck.start(context, ssid, new ICheckListener() {
                                        @Override
                                        public void onResult(final int result) {
                                            // Checked again because the net check result arrives
                                            // later, after a logout may have cancelled the task.
                                            if(active){
                                                // Only result 1 starts billing; any other result
                                                // leaves billing off.
                                                if(result == 1){
                                                    BillingManager.getInstance().startBilling(context, billedItem, null, MapManager.getCurrentLocation());
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }, "BillingAfterLogonThread").start();
        }
    }
}
