/*
 * Wraps one CtWifiApi instance. The constructor sets debug mode, init stores the listener and
 * initialises the API with it, and login runs the API login on a named background thread. logout,
 * cancelLogin and release each interrupt and forget that thread before calling the API.
 */
package com.sysaren.linkme.lib.biswifi.third.telecom;

import android.content.Context;

import com.nordetra.api.ctwifi.CtWifiApi;

/**
 * 中国电信WIFI SDK Helper类
 */
public class TelecomWifiClient {
  private Thread loginThread;
  private CtWifiApi api;
  private TelecomDialerListenerAdapter listener;

  public TelecomWifiClient(boolean debug) {
    api = new CtWifiApi();
    api.setDebug(debug);
  }

  public void init(Context context, TelecomDialerListenerAdapter listener) {
    this.listener = listener;
    api.init(context, listener);
  }

  private void stopLoginThread() {
    if (null != loginThread) {
      loginThread.interrupt();
      loginThread = null;
    }
  }

  public void logout(int type) {
    stopLoginThread();
    // The API logout is skipped when no session is logged in.
    if (null != api && api.isLogined()) {
      api.logout(type);
    }
  }

  public void login(final String username, final String password, final int landType) {
    loginThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          int nRet = api.login(username, password, landType);
          // Login's return code arrives through onInitResult; if init has not been called there is
          // no listener, and the code is lost.
          if (listener != null) {
            listener.onInitResult(nRet);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }, "TelecomSDK-LoginThread");
    loginThread.start();
  }

  public void cancelLogin() {
    stopLoginThread();
    api.cancelLogin();
  }

  public void release() {
    stopLoginThread();
    if (null != api) {
      api.release();
    }
  }

  public String getStatusMessage(int code) {
    return api.getStatusMsg(code);
  }

  public boolean isTimeCardValid(String cardNum, String password) {
    // Needs a time-card number and a non-empty password; a null or empty password gives false.
    return CtWifiApi.isTimeCard(cardNum) && null != password && password.length() > 0;
  }
}
