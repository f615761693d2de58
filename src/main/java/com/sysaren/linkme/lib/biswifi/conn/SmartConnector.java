/*
 * Chooses and connects to the best candidates from a shared wifi list. checkApThenConnect may run
 * an AP check first: only when more than 10 seconds have passed since the last successful check,
 * and only with usable internet. startConnect then drops excluded SSIDs and items outside the
 * grade mask, and sorts the rest by user priority, recent failure, decision value, GBD values and
 * level. The sorted list goes to a new CompositeConnector, which does the per-item work. The
 * running flag, also read by PrepareListRunnable through isFinished, lets late check results be
 * dropped after pause, stop or destroy; those calls are also forwarded to the current
 * CompositeConnector.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.list.WItemList;
import com.sysaren.linkme.lib.biswifi.module.checkap.CheckApCallback;
import com.sysaren.linkme.lib.biswifi.module.checkap.CheckApManager;
import com.sysaren.linkme.lib.biswifi.module.checkap.CheckApReport;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectMgr;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetState;
import com.sysaren.linkme.lib.biswifi.module.model.decision.DecisionManager;
import com.sysaren.linkme.lib.biswifi.network.NetworkUtils;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.tool.track.TrackDispatcher;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class SmartConnector implements IConnector {
    final String logTag = "SmartConnector";
    private Context context;
    /**
     * Package-visible so PrepareListRunnable can poll it. Items are read through copyItems each
     * time they are needed.
     */
    WItemList wifiList;
    /**
     * Bit mask matched against each item's gradeType. An item is a candidate only if the two share
     * at least one bit.
     */
    private int gradeMask;
    private WConnInput input;
    private int perItemTimeoutMs;
    /**
     * Maps SSID to priority. SSIDs missing from the map count as 0, and higher values sort first.
     */
    private Map<String, Integer> userPriorities;
    
    /**
     * SSIDs removed from the candidates. A null or empty list excludes nothing.
     */
    private List<String> excludeSsids;
    private IConnCallback callback;
    private ISmartConnCallback smartCallback;
    /**
     * True while a run is in progress: start sets it, and pause, stop and destroy clear it.
     * isFinished returns its negation, so callbacks proceed only while isFinished() is false.
     */
    private boolean running;

    /**
     * Replaced on every startConnect. Lifecycle calls are forwarded to it only once one exists.
     */
    private CompositeConnector currentConnector;

    SmartConnector(Context context, WItemList wifiList, int gradeMask,
                   WConnInput input, int perItemTimeoutMs,
                   Map<String, Integer> userPriorities,
                   List<String> excludeSsids,
                   IConnCallback callback,
                   ISmartConnCallback smartCallback) {
        this.context = context;
        this.wifiList = wifiList;
        this.gradeMask = gradeMask;
        this.input = input;
        this.perItemTimeoutMs = perItemTimeoutMs;
        this.userPriorities = userPriorities;
        this.excludeSsids = excludeSsids;
        this.callback = callback;
        this.smartCallback = smartCallback;
    }

    @Override
    public void init() {

    }

    @Override
    public void start(int timeoutMs) {
        // Must be set before checkApThenConnect, so that the check callbacks see the run as
        // active.
        this.running = true;

        checkApThenConnect(timeoutMs);
    }

    @Override
    public void pause() {
        running = false;

        if (currentConnector != null) {
            currentConnector.pause();
        }
    }

    @Override
    public void stop() {
        running = false;

        if (currentConnector != null) {
            currentConnector.stop();
        }
    }

    @Override
    public void destroy() {
        running = false;

        if (currentConnector != null) {
            currentConnector.destroy();
        }
    }

    /**
     * timeoutMs is the total time budget, and time spent in the AP check is taken out of it before
     * connecting.
     */
    void checkApThenConnect(final int timeoutMs) {
        boolean apCheckDue = isApCheckDue();

        if (apCheckDue) {
            boolean netAvailable = isNetworkAvailable();
            if (netAvailable) {
                WLogger.debug(logTag, "check ap begin.");

                notifyCheckStart();

                final long startTime = TimeUtils.currentTimeMillis();
                CheckApManager.getInstance().checkItems(wifiList.copyItems(), 5000,
                        new CheckApCallback() {
                            @Override
                            public void onSuccess() {
                                WLogger.debug(logTag, "check ap result success.");

                                // A pause, stop or destroy during the check drops the result and
                                // no connection is started.
                                boolean isFinished = isFinished();
                                if (isFinished) {
                                    WLogger.debug(logTag, "check ap result ignore.");
                                } else {
                                    notifyCheckSuccess();

                                    applyCheckGroup();

                                    int consume = (int) (TimeUtils.currentTimeMillis() - startTime);
                                    // The remaining budget, unless the check already used it all:
                                    // a timeoutMs of 20000 with 6000 spent gives 14000, but with
                                    // 25000 spent the full 20000 is used again.
                                    int surplus = timeoutMs > consume ? timeoutMs - consume : timeoutMs;
                                    startConnect(surplus);
                                }
                            }

                            @Override
                            public void onFail(int code, String msg) {
                                WLogger.debug(logTag, "check ap result fail.code:" + code + ",msg:" + msg);

                                boolean isFinished = isFinished();
                                if (isFinished) {
                                    WLogger.debug(logTag, "check ap result ignore.");
                                } else {
                                    // Failure follows the same path as success: the check group is
                                    // still applied and connecting goes ahead.
                                    notifyCheckFail(code, msg);

                                    applyCheckGroup();

                                    int consume = (int) (TimeUtils.currentTimeMillis() - startTime);
                                    int surplus = timeoutMs > consume ? timeoutMs - consume : timeoutMs;
                                    startConnect(surplus);
                                }
                            }
                        });
            } else {
                WLogger.debug(logTag, "check ap ignore. network limit");

                startConnect(timeoutMs);
            }
        } else {
            WLogger.debug(logTag, "check ap ignore. time limit");

            startConnect(timeoutMs);
        }
    }

    private void startConnect(int timeoutMs) {

        // The report payload is built from the current list, taken and dispatched before any
        // candidates are chosen.
        CheckApReport.buildPayload(wifiList.copyItems());
        String payload = CheckApReport.takePayload();
        TrackDispatcher.notifyListUpdated(payload);

        if (WLogger.isEnabled()) {
            WLogger.debug(logTag, "excludes:" + (excludeSsids == null ? null : excludeSsids.toString()));
        }

        List<WItem> datas = buildCandidateList();

        // Each call builds a fresh CompositeConnector over the sorted candidates, with init run
        // before start.
        currentConnector = new CompositeConnector(context, datas, input, perItemTimeoutMs,
                callback, smartCallback);

        if (WLogger.isEnabled()) {

            if (datas != null) {
                for (WItem data : datas) {
                    if (data != null) {
                        WLogger.debug(logTag, "ssid:" + data.ssid + ", bssid:" + data.bssid +
                                ", user priority:" + getUserPriority(data) +
                                ", past recent weight:" + getRecentPenalty(data));
                    }
                }
            }
        }

        currentConnector.init();
        currentConnector.start(timeoutMs);
    }

    /**
     * The check is due when more than 10000 ms have passed since the last successful check. For
     * example, 12000 ms gives true and 8000 ms gives false.
     */
    private boolean isApCheckDue() {
        long interval = TimeUtils.currentTimeMillis() - CheckApManager.getInstance().getLastSuccessTime();
        return interval > 10000;
    }

    private boolean isNetworkAvailable() {

        // Needs internet to be reachable and NetDetectMgr to be running; without a running
        // detector the answer is false. With one, the network is usable when it is connected with
        // a Success publish capability, or when it is not connected but mobile data is enabled (&&
        // binds before ||).
        boolean availabled = NetworkUtils.isInternetAvailable(context);

        if (availabled && NetDetectMgr.getInstance().isRunning()) {
            NetInfo netInfo = NetDetectMgr.getInstance().getNetInfo();
            return netInfo != null &&
                    (netInfo.netState == NetState.Connected &&
                            netInfo.publishNetCapability == NetCapability.Success ||

                            (netInfo.netState != NetState.Connected &&
                                    NetworkUtils.isMobileDataEnabled(context)));
        }

        return false;
    }

    final boolean isFinished() {
        return !running;
    }

    private void applyCheckGroup() {
        if (input != null) {
            // Runs after both check outcomes, and a null input is skipped.
            input.group = CheckApReport.getTag();
        }
    }

    private List<WItem> buildCandidateList() {

        final List<WItem> itemList = wifiList.copyItems();

        List<WItem> datas = new ArrayList<>();

        if (itemList != null) {

            int count = itemList.size();

            WItem item;
            for (int i = 0; i < count; i++) {

                item = itemList.get(i);

                if (!isExcluded(item)) {
                    // Grade filter: a gradeMask of 0b0110 keeps a gradeType of 0b0010 but drops
                    // 0b0001.
                    if ((gradeMask & item.gradeType) != 0) {
                        // The decision tag and value are stored on the item itself, and
                        // ItemComparator reads the value later.
                        item.lastDecisionTag = DecisionManager.getInstance().describe();
                        item.lastDecisionValue = DecisionManager.getInstance().evaluate(item);

                        datas.add(item);
                    }
                }
            }
        }

        if (input != null) {
            // Recorded even when no item qualifies.
            input.serialDecision = DecisionManager.getInstance().describe();
        }

        Collections.sort(datas, new ItemComparator());

        return datas;
    }

    /**
     * Returns 0 when the map is null or empty, the item is null, or the item's SSID is not in the
     * map.
     */
    private int getUserPriority(WItem item) {

        int priority = 0;
        if (userPriorities != null && userPriorities.size() > 0) {

            if (item != null && userPriorities.containsKey(item.ssid)) {
                priority = userPriorities.get(item.ssid);
            }
        }
        return priority;
    }

    /**
     * Penalises only items whose last connect status is negative, by how many whole minutes ago
     * that connect was: under 1 gives -5, 1 gives -4, 2 to 4 give -3, 5 to 14 give -2, 15 to 29
     * give -1, and 30 or more give 0. For example, 210000 ms ago is 3 minutes, which gives -3.
     */
    private int getRecentPenalty(WItem item) {
        int result = 0;

        if (item != null && item.lastConnectStatus < 0) {
            long currentTime = TimeUtils.currentTimeMillis();
            long consume = currentTime - item.lastConnectTime;
            final long minutes = consume / 60000L;

            if (minutes >= 0L && minutes < 1L) {
                result = -5;
            } else if (minutes >= 1L && minutes < 2L) {
                result = -4;
            } else if (minutes >= 2L && minutes < 5L) {
                result = -3;
            } else if (minutes >= 5L && minutes < 15L) {
                result = -2;
            } else if (minutes >= 15L && minutes < 30L) {
                result = -1;
            }
        }
        return result;
    }

    /**
     * True only when the list has entries and contains the item's SSID. A null item or list gives
     * false.
     */
    private boolean isExcluded(WItem item) {
        boolean ignore = false;

        if (excludeSsids != null && excludeSsids.size() > 0) {

            if (item != null && excludeSsids.contains(item.ssid)) {
                ignore = true;
            }
        }
        return ignore;
    }

    /**
     * Raw Comparator that casts both arguments to WItem, so the candidate list must hold only
     * WItem objects.
     */
    private class ItemComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((WItem) o1, (WItem) o2);
        }

        /**
         * Sorts best first by each key in turn: user priority, recent penalty (the less negative
         * one wins), decision value, GBD heavy, GBD score, then level. For example, with a at
         * priority 2 and b at 0 the result is -1, so a comes first.
         */
        public int compareItems(WItem a, WItem b) {
            int value = 0;

            int priorityB = getUserPriority(b);
            int priorityA = getUserPriority(a);
            if (priorityB != priorityA) {
                value = priorityB > priorityA ? 1 : -1;
            } else {
                int weightB = getRecentPenalty(b);
                int weightA = getRecentPenalty(a);
                if (weightB - weightA != 0) {
                    value = weightB - weightA > 0 ? 1 : -1;
                } else {
                    if (b.lastDecisionValue - a.lastDecisionValue != 0) {
                        value = b.lastDecisionValue - a.lastDecisionValue > 0 ? 1 : -1;
                    } else {

                        int gbdHeavyResult = WItem.compareGBDHeavy(b.gbdHeavy, a.gbdHeavy);
                        if (gbdHeavyResult != 0) {
                            value = gbdHeavyResult > 0 ? 1 : -1;
                        } else {

                            int gbdScoreResult = WItem.compareGBDScore(b.gbdScore, a.gbdScore);
                            if (gbdScoreResult != 0) {
                                value = gbdScoreResult > 0 ? 1 : -1;
                            } else {

                                // The last key returns the raw level difference, so the higher
                                // level goes first and equal levels stay tied.
                                value = b.level - a.level;
                            }
                        }
                    }
                }
            }
            return value;
        }
    }

    private void notifyCheckStart() {
        // The serial fields stay null without an input. The tracker is told every time, and the
        // smart callback only when it is set; the two notify methods below follow the same
        // pattern.
        String serial = null;
        String serialType = null;
        String serialMode = null;
        if (input != null) {
            serial = input.serial;
            serialType = input.serialType;
            serialMode = input.serialMode;
        }
        TrackDispatcher.notifyCheckStart(serial, serialType, serialMode);

        if (smartCallback != null) {
            smartCallback.onCheckStart(serial);
        }
    }

    private void notifyCheckSuccess() {
        String serial = null;
        String serialType = null;
        String serialMode = null;
        if (input != null) {
            serial = input.serial;
            serialType = input.serialType;
            serialMode = input.serialMode;
        }
        TrackDispatcher.notifyCheckSuccess(serial, serialType, serialMode);

        if (smartCallback != null) {
            smartCallback.onCheckSuccess(serial);
        }
    }

    private void notifyCheckFail(int code, String message) {
        String serial = null;
        String serialType = null;
        String serialMode = null;
        if (input != null) {
            serial = input.serial;
            serialType = input.serialType;
            serialMode = input.serialMode;
        }
        TrackDispatcher.notifyCheckFail(serial, serialType, serialMode, code, message);

        if (smartCallback != null) {
            smartCallback.onCheckFail(serial, code, message);
        }
    }
}
