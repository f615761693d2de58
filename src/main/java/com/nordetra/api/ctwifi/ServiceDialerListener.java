package com.nordetra.api.ctwifi;

import android.content.Intent;

/**
 * Passes CtWifiService's API callbacks on as the service's broadcasts, the code in EXTRA_CODE.
 */
class ServiceDialerListener implements CtWifiApi.IDialerListener {
    private final CtWifiService service;

    ServiceDialerListener(CtWifiService service) {
        this.service = service;
    }

    private void send(String action, int code) {
        service.sendBroadcast(new Intent(action).putExtra(CtWifiService.EXTRA_CODE, code));
    }

    @Override
    public void onLicenceStateMessage(int code) {
        send(CtWifiService.LICENCE_STATUS_ACTION, code);
    }

    @Override
    public void onLoginResult(int code) {
        send(CtWifiService.LOGIN_RESULT_ACTION, code);
    }

    @Override
    public void onLoginStatusMessage(int retryCount, int maxRetryCount, int code) {
        service.sendBroadcast(new Intent(CtWifiService.LOGIN_STATUS_ACTION)
                .putExtra(CtWifiService.EXTRA_STEP_CURRENT, retryCount)
                .putExtra(CtWifiService.EXTRA_STEP_TOTAL, maxRetryCount)
                .putExtra(CtWifiService.EXTRA_CODE, code));
    }

    @Override
    public void onLogoutStatusMessage(int code) {
        send(CtWifiService.LOGOUT_STATUS_ACTION, code);
    }

    @Override
    public void onConnectionLost() {
        service.sendBroadcast(new Intent(CtWifiService.CONNECTIONLOST_ACTION));
    }
}
