package com.sysaren.linkme.lib.biswifi.module.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sysaren.linkme.lib.biswifi.conn.WConnDetail;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.tool.map.WLocation;
import com.sysaren.linkme.lib.biswifi.util.AppVersionUtil;
import com.sysaren.linkme.lib.biswifi.util.JsonUtils;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TaskExecutor;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 计费: usage records of the connected item (start, a heartbeat on each alarm while it stays
 * connected, stop), uploaded to the account server. Records that fail to upload are kept for the
 * next upload.
 */
public class BillingManager {
    private static final String TAG = "BillingManager";

    static final String ACTION_START = "com.pingan.wifisdk.module.billing.action.start";
    static final String ACTION_STOP = "com.pingan.wifisdk.module.billing.action.stop";

    private static final String STATUS_START = "1";
    private static final String STATUS_CONNECTING = "2";
    private static final String STATUS_STOP = "3";

    private static volatile BillingManager instance;

    private WItem item;
    private WConnDetail detail;
    private WLocation location;
    private long startTime;
    private List<BillingInfo> pending = new ArrayList<>();

    public static BillingManager getInstance() {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager();
                }
            }
        }
        return instance;
    }

    private BillingManager() {
    }

    /**
     * Stops the billing of any other item first. The session id is stored now, so a stop that runs
     * after log-off still uploads under it.
     */
    public void startBilling(Context context, WItem item, WConnDetail detail, WLocation location) {
        if (item == null) {
            return;
        }
        synchronized (this) {
            if (this.item != null) {
                addRecord(context, STATUS_STOP);
            }
            this.item = item;
            this.detail = detail;
            this.location = location;
            this.startTime = TimeUtils.currentTimeMillis();
        }
        BillingDataManager dataManager = BillingDataManager.getInstance();
        BillingData data = new BillingData();
        data.billingKey = dataManager.getBillingKey(context);
        data.billingConfigUrl = dataManager.getBillingConfigUrl(context);
        data.billingUrl = dataManager.getBillingUrl(context);
        data.deviceId = dataManager.getDeviceId(context);
        data.product = dataManager.getProduct(context);
        data.channel = dataManager.getChannel(context);
        data.sessionId = AccountManager.getInstance().getSessionId();
        dataManager.saveData(context, data);
        sendAction(context, ACTION_START);
    }

    public void stopBilling(Context context) {
        sendAction(context, ACTION_STOP);
    }

    void onStartIntent(final Context context) {
        synchronized (this) {
            if (item == null) {
                return;
            }
            addRecord(context, STATUS_START);
        }
        BillingReceiver.schedule(context);
        BillingConfigManager.getInstance().requestConfig(context, new BillingConfigManager.ConfigCallback() {
            @Override
            public void onResult(BillingConfig config) {
                upload(context, config);
            }
        });
    }

    /**
     * A heartbeat while the item is still the current Wi-Fi, else its stop.
     */
    void onConnectingIntent(Context context) {
        boolean connected;
        synchronized (this) {
            connected = item != null && WifiUtils.isSameSsid(item.ssid, WifiUtils.getCurrentSsid(context));
            if (item != null) {
                addRecord(context, connected ? STATUS_CONNECTING : STATUS_STOP);
            }
            if (!connected) {
                item = null;
            }
        }
        if (connected) {
            BillingReceiver.schedule(context);
        } else {
            BillingReceiver.cancel(context);
        }
        upload(context, BillingConfigManager.getInstance().getConfig(context));
    }

    void onStopIntent(Context context) {
        BillingReceiver.cancel(context);
        synchronized (this) {
            if (item != null) {
                addRecord(context, STATUS_STOP);
                item = null;
            }
        }
        upload(context, BillingConfigManager.getInstance().getConfig(context));
    }

    /**
     * Hands the action to BillingService. Where the system refuses to start a service from the
     * background (API 26+), the action is handled on a worker thread instead.
     */
    void sendAction(Context context, final String action) {
        try {
            context.startService(new Intent(context, BillingService.class).setAction(action));
        } catch (IllegalStateException e) {
            WLogger.debug(TAG, "start service refused, handle " + action + " here.");
            final Context appContext = context.getApplicationContext();
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (ACTION_START.equals(action)) {
                        onStartIntent(appContext);
                    } else if (BillingReceiver.ACTION_CONNECTING_BILLING.equals(action)) {
                        onConnectingIntent(appContext);
                    } else if (ACTION_STOP.equals(action)) {
                        onStopIntent(appContext);
                    }
                }
            });
        }
    }

    private void addRecord(Context context, String status) {
        BillingDataManager dataManager = BillingDataManager.getInstance();
        BillingInfo info = new BillingInfo();
        info.id = UUID.randomUUID().toString();
        info.userId = dataManager.getUserId(context);
        info.deviceId = dataManager.getDeviceId(context);
        info.os = "Android " + Build.VERSION.RELEASE;
        info.apNum = item.shopApNum;
        // the connect type, when billing follows a connect
        info.authFlag = detail != null ? String.valueOf(detail.type) : null;
        info.logTime = String.valueOf(TimeUtils.getServerTime(context));
        info.difference = (TimeUtils.currentTimeMillis() - startTime) / 1000;
        info.apKey = item.shKey;
        if (location != null) {
            info.lat = String.valueOf(location.getLatitude());
            info.lng = String.valueOf(location.getLongitude());
        }
        info.appVersion = AppVersionUtil.getVersionName(context);
        info.carrier = item.appId;
        info.shopId = item.shopId;
        info.shopUserId = item.shopUserId;
        info.bssid = item.bssid;
        info.ssid = item.ssid;
        info.status = status;
        info.from = item.source;
        pending.add(info);
    }

    /**
     * Sends all pending records as one JSON array, signed with the billing key.
     */
    private void upload(Context context, BillingConfig config) {
        final List<BillingInfo> records;
        synchronized (this) {
            if (pending.isEmpty()) {
                return;
            }
            records = pending;
            pending = new ArrayList<>();
        }
        BillingDataManager dataManager = BillingDataManager.getInstance();
        BillingRequest request = new BillingRequest(new IRequestCallBack<BillingResponse>() {
            @Override
            public void onResponse(BaseStatus status, BillingResponse response) {
                if (status.isSuccessful() && response != null && response.isOK()) {
                    WLogger.debug(TAG, "upload billing success." + records.size());
                } else {
                    WLogger.debug(TAG, "upload billing fail." + status.code());
                    synchronized (BillingManager.this) {
                        pending.addAll(0, records);
                    }
                }
            }
        });
        request.channel = dataManager.getChannel(context);
        request.deviceType = dataManager.getDeviceType(context);
        request.product = dataManager.getProduct(context);
        request.version = AppVersionUtil.getVersionName(context);
        request.billingUrl = config.data.billingUrl;
        request.json = JsonUtils.toJson(records);
        String sessionId = dataManager.getSessionId(context);
        request.jsessionid = sessionId == null ? "" : sessionId;
        request.timestamp = String.valueOf(TimeUtils.currentTimeMillis());
        request.nonce = SecureUtils.randomDigits(8);
        request.signature = SecureUtils.sha1Sorted(request.json, request.jsessionid, request.nonce, request.timestamp,
                dataManager.getBillingKey(context));
        request.exec();
    }
}
