/*
 * Polls a home URL on a private background thread, first 2 seconds after creation and then every 2
 * minutes, and treats a final URL containing "wsmp" or "wlanacname" as a lost connection. The
 * first two such detections each send an offline broadcast, and the third calls stopSelf. onCreate
 * resets the shared counter and starts polling; onDestroy cancels pending checks and quits the
 * thread. Binding is not supported.
 */
package com.chinamobile.app.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.chinamobile.app.lib.inter.Constants;
import com.chinamobile.app.lib.util.NetUtil;
import com.chinamobile.app.lib.util.StringUtil;

public class WifiStatusService extends Service {
    private static String TAG = null;
    public static String className = WifiStatusService.class.getName();
    /**
     * Two minutes, used between checks whether or not a check matched.
     */
    private static long pollIntervalMs = 2 * 60 * 1000;

    private static final long checkInitialDelayMs = 2 * 1000;

    private Handler handler;
    private Runnable checkTask;

    /**
     * Static, so it is shared by every instance; onCreate resets it, and only matching checks
     * increase it.
     */
    private static int count = 0;

    public WifiStatusService() {
        // The thread and handler are made in the constructor so the handler exists before onCreate
        // posts to it, and the network call runs here rather than on the main thread.
        HandlerThread thread = new HandlerThread("WifiStatusService");
        thread.start();
        this.handler = new Handler(thread.getLooper());
        this.checkTask = new Runnable() {
            @Override
            public final void run() {
                String result = NetUtil.resolveFinalUrl(System.getProperty("cmcc.home.url", Constants.HOME_URL));
                if (StringUtil.isNotEmpty(result)) {
                    int found = result.indexOf("wsmp");
                    int found2 = result.indexOf("wlanacname");
                    // Trace: at count 0 and count 1 a broadcast is sent, and at count 2 the
                    // service stops; checks without a match leave count unchanged.
                    if (found >= 0 || found2 >= 0) {
                        // WIFI断开
                        if (count < 2) {
                            sendOfflineBroadcast();
                        } else {
                            stopSelf();
                        }
                        count++;
                    }
                }

                // Reposts itself on every run, including after stopSelf; the chain ends only when
                // onDestroy removes it.
                handler.postDelayed(checkTask, WifiStatusService.pollIntervalMs);
            }
        };
    }

    private void sendOfflineBroadcast() {
        Intent intent = new Intent();
        intent.setAction("cn.10086.wifi.message.offline");
        sendBroadcast(intent);
    }

    private void sendLoggedBroadcast() {
        Intent intent = new Intent();
        intent.setAction("cn.10086.wifi.message.logged");
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses every bind request.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        count = 0;
        this.handler.postDelayed(this.checkTask, WifiStatusService.checkInitialDelayMs);
    }

    @Override
    public void onDestroy() {
        // Pending checks are removed before the looper quits, so no further check stays queued.
        this.handler.removeCallbacks(this.checkTask);
        this.handler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
