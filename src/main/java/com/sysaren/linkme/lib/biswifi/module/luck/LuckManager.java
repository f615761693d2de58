package com.sysaren.linkme.lib.biswifi.module.luck;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.database.LuckDbUtils;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.JsonUtils;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Luck passwords of TestShared ssids: pulled from the server through LuckPasswordRequest, kept in
 * table luck_data re-encrypted to the cache key ("v2").
 */
public class LuckManager {
    private static final String TAG = "LuckManager";

    /**
     * An ssid pulled within this time is not asked for again.
     */
    private static final long PULL_INTERVAL = 24 * 60 * 60 * 1000L;

    private static volatile LuckManager instance;

    private Context context;
    private LuckPasswordRequest request;

    public static LuckManager getInstance() {
        if (instance == null) {
            synchronized (LuckManager.class) {
                if (instance == null) {
                    instance = new LuckManager();
                }
            }
        }
        return instance;
    }

    private LuckManager() {
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void release() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        context = null;
    }

    /**
     * At most limit stored entries of the ssid; the bssid is copied into them. Empty before init.
     */
    public List<LuckPasswordEntry> query(String ssid, String bssid, int limit) {
        Context ctx = context;
        if (ctx == null || ssid == null) {
            return Collections.emptyList();
        }
        List<LuckPasswordEntry> list = LuckDbUtils.query(ctx, ssid, limit);
        for (LuckPasswordEntry entry : list) {
            entry.bssid = bssid;
        }
        return list;
    }

    /**
     * Pulls the passwords of the TestShared ssids among items that were not pulled lately.
     */
    public synchronized void update(List<WItem> items) {
        final Context ctx = context;
        if (ctx == null || items == null) {
            return;
        }
        final List<String> ssids = new ArrayList<>();
        long now = TimeUtils.currentTimeMillis();
        for (WItem item : items) {
            if (item != null && item.wifiType == WifiType.TestShared && item.ssid != null && !ssids.contains(item.ssid)
                    && now - LuckDbUtils.getPulledTime(ctx, item.ssid) >= PULL_INTERVAL) {
                ssids.add(item.ssid);
            }
        }
        if (ssids.isEmpty()) {
            return;
        }
        if (request != null) {
            request.cancel();
        }
        request = new LuckPasswordRequest(JsonUtils.toJson(ssids), new HttpListener<GetLuckPasswordResponse>() {
            @Override
            public void onResult(HttpResult<GetLuckPasswordResponse> result) {
                GetLuckPasswordResponse response = result.getResponse();
                if (response == null || !response.isOK() || response.data == null) {
                    WLogger.debug(TAG, "get luck password fail." + result.getCode());
                    return;
                }
                List<LuckPasswordEntry> entries = new ArrayList<>();
                if (response.data.pwds != null) {
                    for (GetLuckPasswordResponse.PwdBean bean : response.data.pwds) {
                        LuckPasswordEntry entry = new LuckPasswordEntry();
                        entry.ssid = bean.ssid;
                        entry.key = bean.key;
                        entry.password = SecureUtils.reencryptDes3(bean.pwd, response.data.keyIndex);
                        entry.pwdEncode = "v2";
                        entry.createdTime = bean.createdTime;
                        entries.add(entry);
                    }
                }
                LuckDbUtils.saveAll(ctx, ssids, entries, TimeUtils.currentTimeMillis());
                WLogger.debug(TAG, "get luck password success." + entries.size());
            }
        });
        request.exec();
    }
}
