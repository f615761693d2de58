package com.evtatix.wifisdk.connect;

/**
 * Receives the ticks of common.TimerManager.
 */
public interface BackNotifyListener {

    void backNotify(int times);
}
