/*
 * Empty implementation of CtWifiApi.IDialerListener, so subclasses override only the callbacks
 * they need; TelecomWifiClient also uses onInitResult to report login's return code.
 */
package com.sysaren.linkme.lib.biswifi.third.telecom;

import com.nordetra.api.ctwifi.CtWifiApi;

/**
 * 中国电信WIFI连接回調Adapter类
 */
public class TelecomDialerListenerAdapter implements CtWifiApi.IDialerListener {
    public void onInitResult(int nResult) {
    }

    public void onLicenceStateMessage(int nLicenceStatus) {
    }

    public void onLoginResult(int nResult) {
    }

    public void onLoginStatusMessage(int retryCount, int maxRetryCount, int code) {
    }

    public void onLogoutStatusMessage(int nLogoutStatus) {
    }

    public void onConnectionLost() {
    }
}
