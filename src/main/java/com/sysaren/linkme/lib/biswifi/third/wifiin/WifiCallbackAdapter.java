/*
 * Gives empty bodies for every IWifiinWifiCallback event (connect, disconnect, progress, time,
 * presence and heartbeat), so a subclass overrides only the events it handles. WifiinSdkHelper
 * takes this type as its connection callback.
 */
package com.sysaren.linkme.lib.biswifi.third.wifiin;

import com.evtatix.wifisdk.sdk.IWifiinWifiCallback;

/**
 * 初韵WIFI连接回調Adapter类
 */
public class WifiCallbackAdapter implements IWifiinWifiCallback {
    @Override
    public void onConnectSuccess(String msg) {

    }

    @Override
    public void onConnectError(int code, String msg, String appId) {

    }

    @Override
    public void onConnectProgress(int schedule, String msg) {

    }

    @Override
    public void onDisconnectSuccess() {

    }

    @Override
    public void onDisconnectError(String msg) {

    }

    @Override
    public void onUpdateTime(long time) {

    }

    @Override
    public void wifiFound() {

    }

    @Override
    public void wifiLose() {

    }

    @Override
    public void heartbeat(int code) {

    }
}
