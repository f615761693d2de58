package com.sysaren.linkme.lib.biswifi.module.connstatus;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.database.SsidDao;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.list.WItemList;
import com.sysaren.linkme.lib.biswifi.module.checkap.CheckApResponse;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

/**
 * Keeps what is learnt about an access point, by a connect or by the server's AP check, on the
 * item, on the list's copy of it, and in the ssid table.
 */
public class ConnStatusMgr {
    private static final Object lock = new Object();
    private static volatile ConnStatusMgr instance;

    private Context context;
    private WItemList list;

    private ConnStatusMgr() {
    }

    public static ConnStatusMgr getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConnStatusMgr();
                }
            }
        }
        return instance;
    }

    public void init(Context context, WItemList list) {
        this.context = context.getApplicationContext();
        this.list = list;
    }

    /**
     * Records the outcome of a connect: status 1 for success, -1 for failure, and the time.
     */
    public void updateStatus(WItem item, boolean success) {
        if (item == null || context == null) {
            return;
        }
        item.lastConnectStatus = success ? 1 : -1;
        item.lastConnectTime = TimeUtils.currentTimeMillis();
        WItem listed = list == null ? null : list.findBySsidBssid(item.ssid, item.bssid);
        if (listed != null && listed != item) {
            listed.lastConnectStatus = item.lastConnectStatus;
            listed.lastConnectTime = item.lastConnectTime;
        }
        SsidDao.saveItem(context, item);
    }

    /**
     * Takes the server's answer for the item: supplier, shop data, the password (already under the
     * cache key, so "v2") and the quality scores.
     */
    public void applyCheckResult(WItem item, CheckApResponse.CheckAp ap) {
        if (ap.operatorsid != null && ap.operatorsid.length() > 0) {
            item.appId = ap.operatorsid;
            item.wifiType = WifiType.fromAppId(item.appId);
            item.paSupport = WifiType.isSupport(item.wifiType) ? WItem.PA_SUPPORTED_TRUE : WItem.PA_SUPPORTED_FALSE;
        }
        item.shKey = ap.key;
        item.pwd = ap.pwd;
        item.pwdEncode = ap.pwd != null && ap.pwd.length() > 0 ? "v2" : null;
        item.shopId = ap.shopid;
        item.shopName = ap.shopName;
        item.shopUserId = ap.userid;
        item.shopApNum = ap.apNum;
        item.isPwdCorrect = ap.isPwdCorrect;
        item.gbdScore = ap.gbdScore;
        item.gbdHeavy = ap.gbdHeavy;
        item.gbdExtra = ap.gbdExtra;
        if (context != null) {
            SsidDao.saveItem(context, item);
        }
    }

    /**
     * The server said nothing of the item: its quality is unknown.
     */
    public void markUnchecked(WItem item) {
        item.gbdScore = -1;
        item.gbdHeavy = null;
        item.gbdExtra = null;
    }
}
