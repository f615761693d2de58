/*
 * Tracks network quality for the Wi-Fi item passed to start() and sends each round of results as
 * JSON through TrackDispatcher. start() records the item and start time and posts a delayed
 * message to one worker HandlerThread. If the device is still connected to the item's SSID, the
 * message builds a TrackSession, which runs DNS, ping and HTTP probes, plus a connect probe on WEP
 * or PSK networks, on its own thread. When every result is in, reportSession groups them by type.
 * stop() drops pending messages and cancels the current session.
 */
package com.sysaren.linkme.lib.biswifi.module.netprobe;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.tool.track.TrackDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wifi网络追踪的管理器，负责触发追踪探测和上报结果数据。
 */
public class TrackManager {

    /**
     * Guards the double-checked creation of the singleton; volatile makes the fully built instance
     * visible to threads that skip the lock.
     */
    private static final Object lock = new Object();
    private static volatile TrackManager instance;

    private Handler handler;
    /**
     * wifiItem, session and startTime are written by start() on the caller's thread and read on
     * the worker thread and in probe callbacks.
     */
    private WItem wifiItem;
    private TrackSession session;
    private long startTime;

    /**
     * Only the context from the first getInstance call is kept, and it is used for every later
     * connectivity check and probe.
     */
    private TrackManager(final Context context) {
        // 启动工作线程
        HandlerThread handlerThread = new HandlerThread("TrackHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // Message 1 runs the first session and, once it has reported, schedules
                    // message 2 ten seconds later. Message 2 runs one more session and schedules
                    // nothing, so each start gives at most two reports.
                    if (msg.what == 1) {
                        // The connection is checked again when the delayed message fires, since
                        // the network may have changed during the wait.
                        if (WifiUtils.isConnectedTo(context, wifiItem.ssid)) {
                            // Captured before probing begins, so ptime measures from start() to
                            // the start of this session, not to its end.
                            final long currentTimeMillis = System.currentTimeMillis();
                            session = new TrackSession(new TrackSession.ResultCallback() {
                                @Override
                                public void onResults(List<ProbeResult> results) {
                                    // Checked again when results arrive. If the device has left
                                    // the SSID, nothing is reported and message 2 is never
                                    // scheduled.
                                    if (WifiUtils.isConnectedTo(context, wifiItem.ssid)) {
                                        try {
                                            // ptime is milliseconds from start to the start of
                                            // this session. That is about 5000 for the first
                                            // session, and about 15000 plus the first session's
                                            // run time for the second.
                                            reportSession(currentTimeMillis - startTime, results);
                                            // Runs only if reportSession did not throw. An empty
                                            // result list returns early without a report but still
                                            // reaches this line.
                                            handler.sendEmptyMessageDelayed(2, 10000);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            // The connect probe is queued only for PSK or WEP, so open and EAP
                            // networks run six probes.
                            session.begin(context, wifiItem.security == WItem.SECURITY_PSK || wifiItem.security == WItem.SECURITY_WEP);
                        }
                    } else if (msg.what == 2) {
                        if (WifiUtils.isConnectedTo(context, wifiItem.ssid)) {
                            final long currentTimeMillis = System.currentTimeMillis();
                            session = new TrackSession(new TrackSession.ResultCallback() {
                                @Override
                                public void onResults(List<ProbeResult> results) {
                                    if (WifiUtils.isConnectedTo(context, wifiItem.ssid)) {
                                        try {
                                            reportSession(currentTimeMillis - startTime, results);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            session.begin(context, wifiItem.security == WItem.SECURITY_PSK || wifiItem.security == WItem.SECURITY_WEP);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public static TrackManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new TrackManager(context);
                }
            }
        }
        return instance;
    }

    private void reportSession(long ptime, List<ProbeResult> results) throws JSONException {
        if (results == null || results.size() <= 0) {
            return;
        }

        JSONObject jsonDevice = new JSONObject();
        jsonDevice.put("ssid", wifiItem.ssid);
        jsonDevice.put("bssid", wifiItem.bssid);
        jsonDevice.put("appid", wifiItem.appId);
        jsonDevice.put("signal", wifiItem.level);
        jsonDevice.put("ptime", ptime);
        // time is when the report is built; ptime is the offset from start().
        jsonDevice.put("time", System.currentTimeMillis());

        JSONArray arrayDns = new JSONArray();
        JSONArray arrayPing = new JSONArray();
        JSONArray arrayConnect = new JSONArray();
        JSONObject objOnline = null;

        // Null or empty results have already returned without a dispatch. Each result's params
        // become one JSON object, filed by type: dns, ping and connect go into arrays, a
        // successful online result becomes a single object (a later one replaces an earlier one),
        // and other types are dropped. Example: two dns results and one failed online result give
        // a dns array with two entries, empty ping and connect arrays, and no online key.
        for (ProbeResult result : results) {
            if (result != null) {
                JSONObject jsonResult = new JSONObject();
                Map<String, Object> params = result.getParams();
                if (params != null) {
                    for (Map.Entry<String, Object> entry : params.entrySet()) {
                        if (entry != null) {
                            jsonResult.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                if (result.getType().equals("dns")) {
                    arrayDns.put(jsonResult);
                } else if (result.getType().equals("ping")) {
                    arrayPing.put(jsonResult);
                } else if (result.getType().equals("connect")) {
                    arrayConnect.put(jsonResult);
                } else if (result.getType().equals("online") && result.isSuccess()) {
                    objOnline = jsonResult;
                }
            }
        }

        jsonDevice.put("dns", arrayDns);
        jsonDevice.put("ping", arrayPing);
        jsonDevice.put("connect", arrayConnect);
        if (objOnline != null) {
            jsonDevice.put("online", objOnline);
        }

        TrackDispatcher.notifyTrackNet(jsonDevice.toString());
    }

    public void stop() {
        if (handler != null) {
            // Removes both message kinds, so neither a first nor a second session fires after
            // stop.
            handler.removeCallbacksAndMessages(null);
        }
        if (session != null) {
            // Only tasks still in the queue are cancelled. A probe the session thread has already
            // taken keeps running, but its result is ignored because running is now false.
            session.cancel();
        }
    }

    public void start(WItem item) {
        // Stopping first keeps messages scheduled for an earlier item from running against the new
        // one; a null item only stops tracking.
        stop();

        if (item != null) {
            wifiItem = item;
            startTime = System.currentTimeMillis();
            handler.sendEmptyMessageDelayed(1, 5000);
        }
    }


    private static class TrackSession {

        private interface ResultCallback {
            void onResults(List<ProbeResult> results);
        }

        private ProbeListener callback;
        private boolean running;
        /**
         * Number of probe results still expected; reaching 0 triggers the callback once.
         */
        private int pending;
        private LinkedBlockingQueue<ProbeTask> queue;
        private List<ProbeResult> results;

        TrackSession(ResultCallback resultCallback) {
            callback = new ProbeListener() {
                @Override
                public void onProbeResult(ProbeResult result) {
                    // Results that arrive after cancel are discarded. Example: seven queued probes
                    // set pending to 7, and the seventh result brings it to 0 and delivers the
                    // list.
                    if (running) {
                        pending--;
                        results.add(result);
                        if (pending == 0 && resultCallback != null) {
                            resultCallback.onResults(results);
                        }
                    }
                }
            };
            queue = new LinkedBlockingQueue<>();
            results = new ArrayList<>();
        }

        void cancel() {
            // Cleared first so the worker loop stops taking tasks and late results are ignored.
            running = false;
            if (queue != null) {
                for (ProbeTask task : queue) {
                    if (task != null) {
                        task.cancel();
                    }
                }
                queue.clear();
            }
        }

        void begin(final Context context, boolean encrypted) {
            cancel();
            running = true;

            queue.add(new DnsProbe("m.baidu.com", callback));
            queue.add(new DnsProbe("3g.qq.com", callback));
            queue.add(new PingProbe("m.baidu.com", callback));
            queue.add(new PingProbe("3g.qq.com", callback));
            queue.add(new HttpProbe("http://m.baidu.com/s?from=1269a&word=test" + System.currentTimeMillis(), callback));
            queue.add(new HttpProbe("http://freewifi.example/pawf-core/rest/v5/checkNet?t=" + System.currentTimeMillis(), callback));
            if (encrypted) {
                queue.add(new ConnectProbe(context, callback));
            }
            // Set after every task is queued and before the thread starts, so no result can be
            // counted early.
            pending = queue.size();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    WLogger.debug("TrackNetMgr", "track begin.");
                    // Tasks run one at a time in queue order, with run() called directly on this
                    // thread. The loop ends when the queue empties or cancel clears running.
                    while (running && queue != null && queue.size() > 0) {
                        ProbeTask probeTask = queue.poll();
                        if (probeTask != null) {
                            probeTask.run();
                        }
                    }
                    WLogger.debug("TrackNetMgr", "track end.");
                }
            }, "TrackNetThread").start();
        }
    }
}
