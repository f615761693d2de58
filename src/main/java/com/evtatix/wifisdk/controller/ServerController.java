/*
 * Builds JSON request maps, sends them through LinkServerClient and persists the replies in
 * preferences, the switch config and ApCache. The server calls cover login, per-AP account
 * queries, account updates, AP list refresh and module config. Scheduling values are stored as
 * currentTimeMillis plus a period times 1000. filterNearbyAps turns a scan into connectable APs.
 * It matches open carrier SSIDs, cached APs and server MAC or SSID regex rules, then keeps only
 * whitelisted apids. A static flag shared by all instances decides whether a new background
 * refresh of nearby hotspots is started.
 */
package com.evtatix.wifisdk.controller;

import android.content.Context;

import com.evtatix.wifisdk.common.ApCache;
import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.common.DeviceIdentity;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.common.UserIdProvider;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.WifiCapabilityUtil;
import com.evtatix.wifisdk.connect.WifiConnector;
import com.evtatix.wifisdk.entity.Address;
import com.evtatix.wifisdk.entity.Ap;
import com.evtatix.wifisdk.entity.ApListItme;
import com.evtatix.wifisdk.entity.ApListServerData;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.entity.Fields;
import com.evtatix.wifisdk.entity.SDKServiceData;
import com.evtatix.wifisdk.entity.SwitchClass;
import com.evtatix.wifisdk.sdknet.LinkServerClient;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerController {
    private static String logTag = "ServerController";
    /**
     * Static and package-visible, so every instance shares one flag; startLocationRefresh sets it
     * and skips starting a thread while it is true, and this class never resets it.
     */
    static boolean locationRefreshing = false;
    /**
     * Set by the constructor; the one given an AuthCancelToken passes it to the client, while
     * queryNearbyApJson does not use this field and builds a fresh client.
     */
    public LinkServerClient api = null;

    /**
     * 处理与服务器交互的方法
     *
     */


    public ServerController() {
        this.api = new LinkServerClient();
    }

    public ServerController(AuthCancelToken authCancelToken) {
        this.api = new LinkServerClient(authCancelToken);
    }

    /**
     * True when the rule's PSK presence agrees with the AP's security: both present or both
     * absent. Example: empty psk with capabilities "[ESS]" gives true, while psk "abc" with
     * "[ESS]" gives false.
     */
    private boolean isPskMatch(ApListItme item, Ap ap) {
        if (item.getPsk() == null || item.getPsk().length() <= 0 || !isSecured(ap.getCapabilities())) {
            return (item.getPsk() == null || item.getPsk().length() <= 0) && !isSecured(ap.getCapabilities());
        }
        return true;
    }

    /**
     * Groups the response's accounts by accountKey, encodes each group and hands the map to
     * ApCache; returns false without saving when the response or its account list is null or
     * empty, otherwise whatever saveAccounts reports.
     */
    private boolean cacheAccounts(SDKServiceData sDKServiceData, Context context) {
        boolean saved = false;
        if (!(sDKServiceData == null || sDKServiceData.getFields().getClientAccountList() == null || sDKServiceData.getFields().getClientAccountList().size() <= 0)) {
            List<ClientAccount> clientAccountList = sDKServiceData.getFields().getClientAccountList();
            Map<String, List<ClientAccount>> hashMap = new HashMap<String, List<ClientAccount>>();
            for (ClientAccount clientAccount : clientAccountList) {
                String accountKey = accountKey(clientAccount);
                if (hashMap.size() <= 0) {
                    List<ClientAccount> arrayList = new ArrayList<ClientAccount>();
                    arrayList.add(clientAccount);
                    hashMap.put(accountKey, arrayList);
                } else if (hashMap.containsKey(accountKey)) {
                    hashMap.get(accountKey).add(clientAccount);
                } else {
                    List<ClientAccount> arrayList2 = new ArrayList<ClientAccount>();
                    arrayList2.add(clientAccount);
                    hashMap.put(accountKey, arrayList2);
                }
            }
            Map<String, String> encodeAccounts = encodeAccounts(hashMap);
            saved = ApCache.getInstance(context).saveAccounts(encodeAccounts);
        }
        return saved;
    }

    /**
     * Key is "localAccount_" + apid + region type with no separator, then a region suffix.
     * Example: apid 3 with region "nation" and nation "CN" gives "localAccount_31CN". Any province
     * name containing "香港" is collapsed to exactly that, so variants share one key. Types other
     * than 1 and 2 append the city.
     */
    private String accountKey(ClientAccount clientAccount) {
        int accountRegionType = accountRegionType(clientAccount.getRegion());
        String str = "localAccount_" + clientAccount.getApid() + accountRegionType;
        if (accountRegionType == 1) {
            return str + clientAccount.getNation();
        }
        if (accountRegionType == 2) {
            String province = clientAccount.getProvince();
            if (province.contains("香港")) {
                province = "香港";
            }
            return str + province;
        } else if (accountRegionType == 3) {
            return str + clientAccount.getCity();
        } else {
            return str;
        }
    }

    /**
     * Each group is serialized to JSON and passed through CommonUtils.encode with false; the group
     * size is logged per key.
     */
    private Map<String, String> encodeAccounts(Map<String, List<ClientAccount>> map) {
        Map<String, String> hashMap = new HashMap<String, String>();
        for (String str : map.keySet()) {
            List<ClientAccount> list = map.get(str);
            hashMap.put(str, CommonUtils.encode(JsonUtils.toJson(list), false));
            Log.e(logTag, str + "=" + list.size());
        }
        return hashMap;
    }

    //与上次保存的位置相比，判断是否超出热点列表刷新半径

    final boolean isLocationStale(Context context, double latitude, double longitude) {
        // Missing or empty saved coordinates always count as stale. A current latitude or
        // longitude of exactly 0.0 is treated as unknown and returns false. A saved 0.0 forces a
        // distance of 10000, which is compared against the configured refresh radius. Example:
        // radius 500 with a saved 0.0 gives 10000 > 500, so stale.
        String preferenceString = WiFiinPreferences.getPreferenceString(context, "fLatitude");
        String preferenceString2 = WiFiinPreferences.getPreferenceString(context, "fLongitude");
        boolean stale;
        if (preferenceString == null || preferenceString.length() <= 0) {
            stale = true;
        } else if (preferenceString2 == null || preferenceString2.length() <= 0) {
            stale = true;
        } else {
            double savedLatitude = Double.valueOf(preferenceString).doubleValue();
            double savedLongitude = Double.valueOf(preferenceString2).doubleValue();
            stale = false;
            if (!(longitude == 0.0d || latitude == 0.0d)) {
                double distance = savedLongitude == 0.0d || savedLatitude == 0.0d ? 10000.0d : CommonUtils.distance(savedLongitude, savedLatitude, longitude, latitude);
                if (distance > ((double) CommonUtils.getSwitchConfig(context).getHotspotListRefreshRadius())) {
                    stale = true;
                }
            }
        }
        return stale;
    }

    /**
     * Note the task receives longitude before latitude; the flag is set before the thread starts,
     * so repeated calls while it is true start nothing.
     */
    private void startLocationRefresh(Context context, double latitude, double longitude) {
        if (!locationRefreshing) {
            locationRefreshing = true;
            new Thread(new NearbyWifiRefreshTask(this, longitude, latitude, context)).start();
        }
    }
    //按ssid规则匹配附近的热点

    private static void addMatchedAps(ApListItme apListItme, List<Ap> nearbyAps, List<Ap> matched) {
        // Matches every nearby AP's SSID against each of the rule's regex patterns using
        // String.matches, which must match the whole SSID. Each hit becomes a new Ap carrying the
        // rule's apid and type plus the scanned SSID, BSSID and capabilities. Does nothing if the
        // rule or either list is null or empty.
        if (apListItme != null && apListItme.getSsid() != null && apListItme.getSsid().size() > 0 && nearbyAps != null && nearbyAps.size() > 0) {
            for (Ap ap : nearbyAps) {
                if (!matched.contains(ap)) {
                    for (String matches : apListItme.getSsid()) {
                        if (ap.getSsid() != null && ap.getSsid().matches(matches)) {
                            Ap ap2 = new Ap();
                            ap2.setApid(apListItme.getApid());
                            ap2.setApType(apListItme.getApType());
                            ap2.setSsid(ap.getSsid());
                            ap2.setBssid(ap.getBssid());
                            ap2.setCapabilities(ap.getCapabilities());
                            matched.add(ap2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes in place, through the iterator, any AP whose apid is neither in the fixed list nor
     * in 50000 to 59999. Example: 55000 is kept and 5 is removed. Whitelisted entries are still
     * dropped when type 2 has SSID "and-Business", or type 1 has SSID "cmcc" with EAP
     * capabilities. Both SSID tests ignore case.
     */
    private static void filterAps(List<Ap> list) {
        if (list != null && list.size() > 0) {
            Iterator<Ap> it = list.iterator();
            List asList = Arrays.asList(Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(6), Integer.valueOf(7), Integer.valueOf(101), Integer.valueOf(811), Integer.valueOf(812), Integer.valueOf(661), Integer.valueOf(663), Integer.valueOf(30001), Integer.valueOf(30002), Integer.valueOf(30003), Integer.valueOf(30005), Integer.valueOf(30006), Integer.valueOf(30008), Integer.valueOf(30009), Integer.valueOf(30010), Integer.valueOf(30701), Integer.valueOf(30702), Integer.valueOf(30703), Integer.valueOf(30704), Integer.valueOf(30705), Integer.valueOf(30706), Integer.valueOf(30707), Integer.valueOf(30801), Integer.valueOf(30013), Integer.valueOf(49999), Integer.valueOf(40001), Integer.valueOf(40002), Integer.valueOf(40003), Integer.valueOf(40004), Integer.valueOf(40005), Integer.valueOf(40006), Integer.valueOf(40007), Integer.valueOf(40008), Integer.valueOf(40009), Integer.valueOf(40010), Integer.valueOf(40011), Integer.valueOf(40012), Integer.valueOf(40013), Integer.valueOf(40014), Integer.valueOf(40016), Integer.valueOf(40018), Integer.valueOf(1000000));
            while (it.hasNext()) {
                Ap next = it.next();
                if (!(asList.contains(next.getApid()) || (next.getApid() >= 50000 && next.getApid() < 60000))) {
                    it.remove();
                } else if (next.getApType() == 2 && next.getSsid() != null && next.getSsid().equalsIgnoreCase("and-Business")) {
                    it.remove();
                } else if (next.getApType() == 1 && next.getCapabilities() != null && (WifiCapabilityUtil.isEapNetwork(next.getCapabilities()) || next.getCapabilities().contains("[WPA2-EAP-CCMP][ESS]")) && next.getSsid() != null && next.getSsid().equalsIgnoreCase("cmcc")) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Known APs come before cached ones. Each nearby AP equal to a stored one yields a copy
     * keeping the stored apid and type but the scanned SSID, BSSID and capabilities. A second
     * contains check stops duplicates when several stored entries match.
     */
    private void addCachedMatches(List<Ap> nearbyAps, ApCache apCache, List<Ap> matched) {
        ArrayList<Ap> arrayList = new ArrayList<Ap>();
        List<Ap> knownAps = apCache.getKnownAps();
        List<Ap> cachedAps = apCache.getCachedAps();
        if (knownAps != null && knownAps.size() > 0) {
            arrayList.addAll(knownAps);
        }
        if (cachedAps != null && cachedAps.size() > 0) {
            arrayList.addAll(cachedAps);
        }
        if (arrayList.size() > 0 && nearbyAps != null && nearbyAps.size() > 0) {
            for (Ap ap : arrayList) {
                for (Ap ap2 : nearbyAps) {
                    if (ap2.equals(ap) && !matched.contains(ap)) {
                        Ap ap3 = new Ap();
                        ap3.setApid(ap.getApid());
                        ap3.setApType(ap.getApType());
                        ap3.setSsid(ap2.getSsid());
                        ap3.setBssid(ap2.getBssid());
                        ap3.setCapabilities(ap2.getCapabilities());
                        if (!matched.contains(ap3)) {
                            matched.add(ap3);
                        }
                    }
                }
            }
        }
    }

    //判断附近热点是否到了更新时间 true为需要更新false为无需更新

    boolean isNearbyRefreshDue(Context context) {
        // The stored value is compared against seconds, not milliseconds; a missing or
        // non-positive value means a refresh is due immediately.
        long preferenceLong = WiFiinPreferences.getPreferenceLong(context, "nearbyWifiUpdataTime", 0);
        return preferenceLong <= 0 || System.currentTimeMillis() / 1000 >= preferenceLong;
    }

    /**
     * 地区类型：nation为1，province为2，其他为3
     */

    private int accountRegionType(String str) {
        // Comparison ignores case, so "Province" also yields 2; anything unrecognised, including
        // "city", falls to 3.
        if (str.equalsIgnoreCase("nation")) {
            return 1;
        }
        if (str.equalsIgnoreCase("province")) {
            return 2;
        }
        return 3;
    }

    /**
     * Substring test on the scan capabilities string: WPA-PSK, WPA2-PSK-CCMP, WEP or any EAP
     * marker counts as secured.
     */
    private boolean isSecured(String str) {
        if (str.contains("WPA-PSK") || str.contains("WPA2-PSK-CCMP") || str.contains("WEP")) {
            return true;
        }
        return str.contains("EAP");
    }

    /**
     * Same query with a timeoutSec of 15.
     */
    public SDKServiceData queryServiceData(Context context, String partnerKey, int apId, String ssid, String apMac, int localAccountId) {
        return queryServiceDataWithTimeout(context, partnerKey, apId, ssid, apMac, localAccountId, 15);
    }

    /**
     * If no MAC is given, the BSSID is looked up from the SSID. The device check comes first, so
     * an unsupported device reports -6 even when apId is 0. -66 is returned for apId 0. Neither
     * error path contacts the server.
     */
    public SDKServiceData queryServiceDataWithTimeout(Context context, String partnerKey, int apId, String ssid, String apMac, int localAccountId, int timeoutSec) {
        Map hashMap = new HashMap();
        SDKServiceData sDKServiceData = new SDKServiceData();
        if (apMac == null || apMac.length() <= 0) {
            apMac = WifiConnector.getBssid(context, ssid);
        }
        //判断设备是否被支持
        if (DeviceIdentity.getDeviceId(context) == null) {
            sDKServiceData.setStatus(-6);
            sDKServiceData.setMsg("该设备不被支持");
        } else if (apId == 0) {
            sDKServiceData.setStatus(-66);
            sDKServiceData.setMsg("sdk状态错误,请重试");
        } else {
            Address address = CommonUtils.getAddress(context);
            hashMap.put("token", WiFiinPreferences.getPreferenceString(context, "STRING_TOKEN"));
            hashMap.put("userId", UserIdProvider.getUserId(context));
            hashMap.put("apid", Integer.valueOf(apId));
            hashMap.put("networkType", WifiConnector.getCurrentNetType(context));
            hashMap.put("nation", address.getNation());
            hashMap.put("city", address.getCity());
            hashMap.put("province", address.getProvince());
            hashMap.put("time", DeviceIdentity.getTime());
            hashMap.put("partnerArg", partnerKey);
            hashMap.put("apMac", apMac);
            hashMap.put("clientVersion", "2.7.20");
            hashMap.put("localAccountId", Integer.valueOf(localAccountId));
            hashMap.put("os", 0);
            //获取账户数据
            sDKServiceData = this.api.getApAccount(JsonUtils.mapToJson(hashMap), timeoutSec);
        }
        return sDKServiceData;
    }

    /**
     * 用户登陆时使用的API
     * 上面的api是认证时候 从服务器中那去密码账户的
     */
    public SDKServiceData login(Context context,String sdkpartnerkey,String sdkpartneruserid) {
        // A null reply or any status other than 1 clears the stored user id, token and both
        // partner values. A successful reply stores them. updateAccounts relies on those stored
        // partner values to log in again. The reply is returned unchanged, possibly null.
        String mapToJson = JsonUtils.mapToJson(UserIdProvider.buildLoginParams(context,sdkpartnerkey,sdkpartneruserid));
        SDKServiceData autoLogin = this.api.userLogin(mapToJson);
        if (autoLogin == null || autoLogin.getStatus() != 1) {
            WiFiinPreferences.setPreferenceInt(context, "KEY_USERID", 0);
            WiFiinPreferences.setPreferenceString(context, "STRING_TOKEN", "");
            WiFiinPreferences.setPreferenceString(context, "sdkpartnerkey", "");
            WiFiinPreferences.setPreferenceString(context, "sdkpartneruserid", "");
        } else {
            WiFiinPreferences.setPreferenceInt(context, "KEY_USERID", autoLogin.getFields().getUserId());
            WiFiinPreferences.setPreferenceString(context, "STRING_TOKEN", autoLogin.getFields().getToken());
            WiFiinPreferences.setPreferenceString(context, "sdkpartnerkey", sdkpartnerkey);
            WiFiinPreferences.setPreferenceString(context, "sdkpartneruserid", sdkpartneruserid);
        }
        return autoLogin;
    }

    public String queryNearbyApJson(Context context, double latitude, double longitude, int[] apTypes, int pageSize ) {
        Map hashMap = new HashMap();
        hashMap.put("userId", UserIdProvider.getUserId(context));
        hashMap.put("token", UserIdProvider.getToken(context));
        hashMap.put("latitude", String.valueOf(latitude));
        hashMap.put("longitude", String.valueOf(longitude));
        // Search radius is fixed at 3000 and only the first page is requested; pageSize limits the
        // result count.
        hashMap.put("radius", Integer.valueOf(3000));
        hashMap.put("apType", apTypes);
        hashMap.put("page", Integer.valueOf(1));
        hashMap.put("pageSize", Integer.valueOf(pageSize));
        hashMap.put("time", DeviceIdentity.getTime());
        hashMap.put("clientVersion", "2.7.20");
        hashMap.put("os", Integer.valueOf(0));
        return new LinkServerClient().getNearHotMap(JsonUtils.mapToJson(hashMap));
    }

    //从附近热点中筛选出支持的网络

    public List<Ap> filterNearbyAps(Context context, List<Ap> list, double latitude, double longitude) {
        // Works on a copy of the scan list. First, open APs whose SSID equals one of four carrier
        // names get a fixed apid with type 1. Then cached matches are added. Next, each server
        // rule is applied by MAC and SSID regex plus the PSK check. The last rule with apid 49999
        // is kept aside and applied only at the end by SSID. The whitelist filter runs last.
        // Duplicates are skipped via contains throughout.
        List<Ap> arrayList = new ArrayList();
        arrayList.addAll(list);
        ApCache apCache = ApCache.getInstance(context);
        List apList = apCache.getApList();
        List<Ap> arrayList2 = new ArrayList();
        for (Ap ap : arrayList) {
            if (!isSecured(ap.getCapabilities())) {
                int i = ap.getSsid().equalsIgnoreCase("CMCC-WEB") ? 7 : ap.getSsid().equalsIgnoreCase("ChinaNet") ? 3 : ap.getSsid().equalsIgnoreCase("ChinaUnicom") ? 2 : ap.getSsid().equalsIgnoreCase("CMCC-edu") ? 4 : 0;
                if (i > 0) {
                    Ap ap2 = new Ap();
                    ap2.setApType(1);
                    ap2.setApid(i);
                    ap2.setSsid(ap.getSsid());
                    ap2.setBssid(ap.getBssid());
                    ap2.setCapabilities(ap.getCapabilities());
                    if (!arrayList2.contains(ap2)) {
                        arrayList2.add(ap2);
                    }
                }
            }
        }
        addCachedMatches(arrayList, apCache, arrayList2);
        ApListItme ssidRuleItem = null;
        if (apList == null || apList.size() <= 0) {
            Log.i(logTag, "从数据库中查找到apList信息为空了");
        } else {
            int i = 0;
            ssidRuleItem = null;
            while (i < apList.size()) {
                ApListItme found;
                ApListItme item = (ApListItme) apList.get(i);
                // Rules with apid 49999 skip MAC and SSID matching here; if several exist, the
                // last one read wins.
                if (item.getApid() == 49999) {
                    found = item;
                } else {
                    if (!(item.getMac() == null || item.getMac().size() <= 0 || arrayList.size() <= 0)) {
                        for (Ap ap : arrayList) {
                            for (String matches : item.getMac()) {
                                // Colons are stripped before matching, so "aa:bb:cc:dd:ee:ff" is
                                // tested as "aabbccddeeff".
                                if (ap.getBssid().replace(":", "").matches(matches) && isPskMatch(item, ap)) {
                                    Ap ap3 = new Ap();
                                    ap3.setApid(item.getApid());
                                    ap3.setApType(item.getApType());
                                    ap3.setSsid(ap.getSsid());
                                    ap3.setBssid(ap.getBssid());
                                    ap3.setCapabilities(ap.getCapabilities());
                                    if (!arrayList2.contains(ap3)) {
                                        arrayList2.add(ap3);
                                    }
                                }
                            }
                        }
                    }
                    if (!(item.getSsid() == null || item.getSsid().size() <= 0 || arrayList.size() <= 0)) {
                        for (Ap ap : arrayList) {
                            for (String matches2 : item.getSsid()) {
                                if (ap.getSsid().matches(matches2) && isPskMatch(item, ap)) {
                                    Ap ap4 = new Ap();
                                    ap4.setApid(item.getApid());
                                    ap4.setApType(item.getApType());
                                    ap4.setSsid(ap.getSsid());
                                    ap4.setBssid(ap.getBssid());
                                    ap4.setCapabilities(ap.getCapabilities());
                                    if (!arrayList2.contains(ap4)) {
                                        arrayList2.add(ap4);
                                    }
                                }
                            }
                        }
                    }
                    // A type 2 or 3 rule with no SSID, or an empty first SSID, triggers a
                    // background nearby refresh; the static flag limits this to one start while it
                    // stays set.
                    if (!(item.getApType() != 2 && item.getApType() != 3)) {
                        List ssid = item.getSsid();
                        if (!(ssid != null && ssid.size() > 0 && ((String) ssid.get(0)).length() > 0)) {
                            startLocationRefresh(context, latitude, longitude);
                        }
                    }
                    found = ssidRuleItem;
                }
                i++;
                ssidRuleItem = found;
            }
        }
        addMatchedAps(ssidRuleItem, arrayList, arrayList2);
        filterAps(arrayList2);
        return arrayList2;
    }

    public boolean updateClientAccounts(Context context) {
        Address address = CommonUtils.getAddress(context);
        Map hashMap = new HashMap();
        hashMap.put("userId", UserIdProvider.getUserId(context));
        hashMap.put("token", WiFiinPreferences.getPreferenceString(context, "STRING_TOKEN"));
        String preferenceString = WiFiinPreferences.getPreferenceString(context, "clientAccountsVersion");
        String accountVersion = "0";
        // An empty stored version becomes "0"; the version is sent as an integer.
        if (!preferenceString.isEmpty()) {
            accountVersion = preferenceString;
        }
        hashMap.put("accountVersion", Integer.valueOf(accountVersion));
        hashMap.put("os", Integer.valueOf(0));
        hashMap.put("city", address.getCity());
        hashMap.put("province", address.getProvince());
        hashMap.put("nation", address.getNation());
        hashMap.put("time", DeviceIdentity.getTime());
        hashMap.put("clientVersion", "2.7.20");
        return updateAccounts(context, JsonUtils.mapToJson(hashMap));
    }

    //请求服务器更新本地账户数据
    public boolean updateAccounts(Context context, String str) {
        // Status 1 or 0 schedules the next update at now plus refresh period times 1000 and
        // reports success, even if no accounts came back. Only a non-empty account list updates
        // the stored version and the cache. Status -5 logs in again with the stored partner values
        // and reports false. Any exception is logged and also reports false.
        boolean success = false;
        try {
            SDKServiceData accountUpdate = this.api.getAccountUpdate(str);
            if (accountUpdate != null) {
                if (accountUpdate.getStatus() == 1 || accountUpdate.getStatus() == 0) {
                    WiFiinPreferences.setPreferenceLong(context, "KEY_UPDATE_LAST_TIME", (System.currentTimeMillis() + (CommonUtils.getSwitchConfig(context).getClientAccountRefreshPeriod() * 1000)));
                    Fields fields = accountUpdate.getFields();
                    if (!(fields == null || fields.getClientAccountList() == null || fields.getClientAccountList().size() <= 0)) {
                        String trim = fields.getAccountVersion().toString().trim();
                        AppLog.info(logTag, "Local account data version:" + trim + "/" + fields.getClientAccountList().size());
                        WiFiinPreferences.setPreferenceString(context, "clientAccountsVersion", trim);
                        cacheAccounts(accountUpdate, context);
                    }
                    success = true;
                } else if (accountUpdate.getStatus() == -5) {
                    //状态为-5时重新登录
                    login(context,WiFiinPreferences.getPreferenceString(context, "sdkpartnerkey"),WiFiinPreferences.getPreferenceString(context, "sdkpartneruserid"));
                }
            }
        } catch (Exception e) {
            Log.i(logTag, "getAccountUpdate exception:" + e.toString());
        }
        return success;
    }

    public boolean notifyConnection(String str) {
        return this.api.notifyConnection(str);
    }

    /**
     * Returns 0 on no reply, -5 on that status, and 0 when the status is not 1 or the list is
     * empty. Returns 1 after storing the new version, caching the list and scheduling the next
     * refresh. Example: period 3600 gives now plus 3,600,000 ms.
     */
    public int refreshApList(Context context) {
        SwitchClass switchClass = CommonUtils.getSwitchConfig(context);
        Map hashMap = new HashMap();
        hashMap.put("token", UserIdProvider.getToken(context));
        hashMap.put("userId", UserIdProvider.getUserId(context));
        hashMap.put("apVersion",switchClass.getApListVersion());
        hashMap.put("time", DeviceIdentity.getTime());
        hashMap.put("clientVersion", "2.7.20");
        hashMap.put("os", Integer.valueOf(0));
        ApListServerData refreshApList = api.getApList(JsonUtils.mapToJson(hashMap));
        if (refreshApList == null) {
            return 0;
        }
        if (refreshApList.getStatus() == -5) {
            return -5;
        }
        if (refreshApList.getStatus() != 1 || refreshApList.getFields() == null || refreshApList.getFields().getApList() == null || refreshApList.getFields().getApList().size() <= 0) {
            // On status 0 the schedule is pushed forward only if a next time was already set;
            // other failures leave it unchanged.
            if (refreshApList.getStatus() == 0 && switchClass.getApListNextUpdataTime() > 0) {
                long nextUpdateTime = System.currentTimeMillis()+ ( 1000*switchClass.getApListRefreshPeriod());
                Log.e(logTag, "下一次更新ApList的时间是：" + nextUpdateTime);
                switchClass.setApListNextUpdataTime(nextUpdateTime);
                CommonUtils.saveSwitchConfig(context, switchClass);
            }
            return 0;
        }
        switchClass.setApListVersion(refreshApList.getFields().getApVersion());
        ApCache.getInstance(context).saveApList(refreshApList.getFields().getApList());
        long nextUpdateTime = System.currentTimeMillis() + 1000* switchClass.getApListRefreshPeriod() ;
        Log.e(logTag, "下一次更新ApList的时间是：" + nextUpdateTime);
        switchClass.setApListNextUpdataTime(nextUpdateTime);
        CommonUtils.saveSwitchConfig(context, switchClass);
        return 1;
    }

    public SDKServiceData logout(String str) {
        return api.logout(str);
    }

    public SDKServiceData sendHeartbeat(String str) {
        return this.api.sendHeart(str);
    }

    /**
     * On a failed or empty reply only the next check time is rescheduled, using the stored period.
     * On success, each period from the server replaces the stored one only when positive, so zero
     * or negative values keep the old setting. The next time is then computed from the possibly
     * updated module period. Nothing is saved when no switch config exists.
     */
    public void refreshModuleConfig(Context context) {
        Map hashMap = new HashMap();
        hashMap.put("token", UserIdProvider.getToken(context));
        hashMap.put("userId", UserIdProvider.getUserId(context));
        hashMap.put("sdkPartnerKey", WiFiinPreferences.getPreferenceString(context, "sdkpartnerkey"));
        hashMap.put("os", Integer.valueOf(0));
        hashMap.put("serverAccountVersion", Integer.valueOf(0));
        hashMap.put("clientAccountVersion", Integer.valueOf(0));
        hashMap.put("time", DeviceIdentity.getTime());
        hashMap.put("clientVersion", "2.7.20");
        SDKServiceData serverSwitchInfo = this.api.getServerSwitchInfo(JsonUtils.mapToJson(hashMap));
        SwitchClass switchClass;
        if (serverSwitchInfo == null || serverSwitchInfo.getStatus() != 1 || serverSwitchInfo.getFields() == null) {
            switchClass = CommonUtils.getSwitchConfig(context);
            if (switchClass != null) {
                switchClass.setModuleConfigNextTime(System.currentTimeMillis() + 1000* switchClass.getModuleConfigRefreshPeriod());
                CommonUtils.saveSwitchConfig(context, switchClass);
                return;
            }
            return;
        }
        Fields fields = serverSwitchInfo.getFields();
        switchClass = CommonUtils.getSwitchConfig(context);
        if (switchClass != null) {
            if (fields.getApListRefreshPeriod() > 0) {
                switchClass.setApListRefreshPeriod(fields.getApListRefreshPeriod());
            }
            if (fields.getClientAccountRefreshPeriod() > 0) {
                switchClass.setClientAccountRefreshPeriod(fields.getClientAccountRefreshPeriod());
            }
            if (fields.getLocalAccountLockTime() > 0) {
                switchClass.setLocalAccountLockTime(fields.getLocalAccountLockTime());
            }
            if (fields.getModuleConfigRefreshPeriod() > 0) {
                switchClass.setModuleConfigRefreshPeriod(fields.getModuleConfigRefreshPeriod());
            }
            if (fields.getSdkVersionRefreshPeriod() > 0) {
                switchClass.setSdkVersionRefreshPeriod(fields.getSdkVersionRefreshPeriod());
            }
            if (fields.getEventReportPeriod() > 0) {
                switchClass.setEventReportPeriod(fields.getEventReportPeriod());
            }
            switchClass.setModuleConfigNextTime(System.currentTimeMillis() + 1000* switchClass.getModuleConfigRefreshPeriod());
            CommonUtils.saveSwitchConfig(context, switchClass);
        }
    }

    public SDKServiceData uploadApInfo(String str) {
        return api.upLoadApInfo(str);
    }
}
