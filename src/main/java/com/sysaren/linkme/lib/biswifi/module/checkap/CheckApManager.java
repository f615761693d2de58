/*
 * Sends lists of scanned access points to the check-AP service and applies the answers to each
 * item's connection status. Both checkItems and checkItem go through sendRequest, which runs a
 * CheckApTask. On an OK response the passwords are re-encrypted with the response key, matched to
 * items by SSID and pushed into ConnStatusMgr, and only then is the caller told. Batch checks
 * carry a fresh group tag whose outcome is recorded in CheckApReport, and a batch success also
 * updates lastSuccessTime. The single instance is created lazily and shared across the process.
 */
package com.sysaren.linkme.lib.biswifi.module.checkap;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.connstatus.ConnStatusMgr;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 联网质检测
 */
public class CheckApManager {

    /**
     * Guards only the creation of the singleton instance.
     */
    private static final Object lock = new Object();

    /**
     * Volatile so that a thread passing the unlocked null check sees a fully constructed instance.
     */
    private static volatile CheckApManager _instance;

    private long requestStartTime;
    /**
     * Set only when a request that carried a group id succeeds, so single-item checks never move
     * it; it stays 0 until the first such success.
     */
    private long lastSuccessTime;

    private CheckApManager() {
    }

    public static CheckApManager getInstance() {
        if (_instance == null) {
            synchronized (lock) {
                if (_instance == null) {
                    _instance = new CheckApManager();
                }
            }
        }
        return _instance;
    }

    /**
     * 若需要检测的ap条目个数大于20
     * 本地仅取前20个发送到服务端
     *
     * @param items 待检测ap
     * @return ap
     */
    private List<WItem> limitItems(List<WItem> items) {
        // With 25 items, the first 20 are returned as a subList view backed by the caller's list,
        // not as a copy; null or 20 or fewer items pass through unchanged.
        if (items != null && items.size() > 20) {
            items = items.subList(0, 20);
        }

        return items;
    } 

    private void repairPasswords(CheckApResponse res) {
        // Does nothing when the response or its SSID list is null or empty.
        if (res != null && res.ssids != null && res.ssids.size() > 0) {
            // 当返回的关键信息为空，忽略
            if (res.keyIndex == null || res.keyIndex.length() <= 0) {
                // 返回中缺少关键信息，忽略转换
                WLogger.debug("CheckApMgr",
                        "repair check response ignore. key index is empty");
                return;
            }

            if (res.ssids != null) {
                for (CheckApResponse.CheckAp obj : res.ssids) {
                    if (obj == null) {
                        continue;
                    }

                    // Null and empty passwords are left as they are.
                    if (obj.pwd != null && obj.pwd.length() > 0) {
                        try {
                            obj.pwd = SecureUtils
                                    .reencryptDes3(obj.pwd, res.keyIndex);
                        } catch (Exception ex) {
                            // If the conversion throws, the entry keeps its original password and
                            // the loop goes on to the next entry.
                            WLogger.warn("CheckApMgr", "convert password exception.",
                                    ex);
                        }
                    }
                }
            }

        }
    }

    /**
     * Builds a CheckApTask whose listener turns the HTTP result into callback calls and then
     * starts the task. A timeout of -1 leaves the request's default timeouts in place.
     */
    private void sendRequest(final List<WItem> items,
                             final String groupId, int timeout, final CheckApCallback callback) {

        // A null or empty group id marks a single-item check, which records no tag and no success
        // time.
        final boolean hasGroupId = groupId != null && groupId.length() > 0;

        CheckApTask checkApTask = new CheckApTask(items, groupId, timeout,
                new HttpListener<CheckApResponse>() {

            @Override
            public void onResult(HttpResult<CheckApResponse> msg) {
                if (msg.getCode() == 200) {
                    CheckApResponse res = msg.getResponse();
                    if (res != null) {
                        if (res.isOK()) {
                            // Passwords are converted before syncing, so ConnStatusMgr receives
                            // the re-encrypted values.
                            repairPasswords(res);
                            syncWithResponse(items, res.ssids);

                            if (hasGroupId) {
                                lastSuccessTime = TimeUtils.currentTimeMillis();
                                CheckApReport.setTag(groupId, true);
                            }

                            if (callback != null) {
                                callback.onSuccess();
                            }
                            // Returning here skips the failure tag below; every other path falls
                            // through to it.
                            return;
                        } else { // 数据错误
                            if (callback != null) {
                                callback.onFail(res.code(), res.msg());
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onFail(-1, "response is null");
                        }
                    }
                } else { // http错误
                    if (callback != null) {
                        // For example, an HTTP 500 reaches the caller as onFail(-1, "error http
                        // code 500").
                        callback.onFail(-1, "error http code " + msg.getCode());
                    }
                }

                if (hasGroupId) {
                    CheckApReport.setTag(groupId, false);
                }

            }
        });

        checkApTask.exec();
    }

    /**
     * Each item takes the first response entry with a matching SSID; items without a match are
     * marked unchecked.
     */
    private void syncWithResponse(List<WItem> items,
                                  List<CheckApResponse.CheckAp> checkAps) {
        boolean synced;
        for (WItem item : items) {
            synced = false;

            if (checkAps != null) {
                for (Iterator<CheckApResponse.CheckAp> it = checkAps.iterator(); it
                        .hasNext(); ) {
                    CheckApResponse.CheckAp checkAp = it.next();

                    // Removing the matched entry through the iterator also shrinks the response
                    // list. For example, two items with the same SSID against a single matching
                    // entry: the first item gets the result and the second is marked unchecked.
                    if (WItem.equalsSSID(item.ssid, checkAp.ssid)) {
                        ConnStatusMgr.getInstance()
                                .applyCheckResult(item, checkAp);
                        synced = true;

                        // 避免当前一个WItem匹配多次，同时也减少次数
                        it.remove();
                        break;
                    }
                }
            }

            if (!synced) {
                // 如果无匹配返回，则表示联网质量未检测
                ConnStatusMgr.getInstance().markUnchecked(item);
            }
        }
    }

    /**
     * Sends the one item with no group id and the default timeout. On success the listener
     * receives the same item object, now updated by the sync step.
     */
    public void checkItem(final WItem item, final CheckApListener listener) {
        List<WItem> items = new ArrayList<WItem>();
        items.add(item);

        sendRequest(items, null, -1, new CheckApCallback() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess(item);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                if (listener != null) {
                    listener.onFail(code, msg);
                }
            }
        });

    }

    public void checkItems(final List<WItem> items, int timeout, final CheckApCallback callback) {
        // Recorded here, but it is not read anywhere in this class.
        requestStartTime = TimeUtils.currentTimeMillis();

        // Each batch gets a new tag of the form "check_" followed by a random UUID.
        sendRequest(limitItems(items), CheckApReport.newCheckTag(), timeout, callback);
    }

    public void checkItems(final List<WItem> items, final CheckApCallback callback) {
        checkItems(items, -1, callback);
    }

    /**
     * Returns 0 until a batch check has succeeded.
     */
    public long getLastSuccessTime() {
        return lastSuccessTime;
    }
}
