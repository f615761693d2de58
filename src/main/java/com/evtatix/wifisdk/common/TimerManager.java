package com.evtatix.wifisdk.common;

import com.evtatix.wifisdk.connect.BackNotifyListener;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the seconds of a connection and hands each tick (1, 2, ...) to the listeners. start()
 * begins again at 1.
 */
public class TimerManager {

    private static TimerManager instance = null;

    private final Map<String, BackNotifyListener> listeners = new ConcurrentHashMap<String, BackNotifyListener>();
    private Timer timer = null;
    private int times = 0;

    public static synchronized TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    /** A listener added again under the same name replaces the earlier one. */
    public void addListener(String name, BackNotifyListener listener) {
        listeners.put(name, listener);
    }

    public synchronized void start() {
        stop();
        times = 0;
        timer = new Timer("TimerManager", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 1000, 1000);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void tick() {
        int t;
        synchronized (this) {
            t = ++times;
        }
        for (BackNotifyListener listener : listeners.values()) {
            listener.backNotify(t);
        }
    }
}
