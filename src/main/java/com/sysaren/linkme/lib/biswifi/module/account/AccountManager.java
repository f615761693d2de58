/*
 * Holds the account state shared across the process in one lazily created singleton: session id,
 * guest token, security key, mobile, device and user ids, and sync time. It notifies registered
 * ChangeListener objects when login-relevant values change. The session, guest token and mobile
 * setters compare the old and new values and fire a numeric event: 1 when a value goes from empty
 * to set, 2 when it is cleared, 3 when it changes to another non-empty value, and 4 for any mobile
 * change. Logged-in state comes only from a non-empty session id, and guest mode applies only
 * while not logged in.
 */
package com.sysaren.linkme.lib.biswifi.module.account;

import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 统一保存账户信息
 */
public class AccountManager {
    private static final Object instanceLock = new Object();
    /**
     * Marked volatile so that the double-checked locking in getInstance publishes a fully
     * constructed object to other threads.
     */
    private static volatile AccountManager instance;

    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }

        return instance;
    }

    /**
     * This is a synchronized wrapper, so iterating it still requires holding its monitor, which
     * notifyListeners does.
     */
    private final List<ChangeListener> listeners = Collections.synchronizedList(new ArrayList<ChangeListener>());
    private String mobile;
    private String sessionId;
    private String securityKey;
    private String deviceId;
    private long syncTime;
    private String userId;
    private String guestToken; // 游客token

    private AccountManager() {
    }

    /**
     * Calls every non-null listener on the calling thread while holding the list lock, so
     * listeners run synchronously inside the setter that changed the state.
     */
    private void notifyListeners(int type) {
        synchronized (listeners) {
            for (ChangeListener listener : listeners) {
                if (listener != null) {
                    listener.onStateChanged(type);
                }
            }
        }
    }

    private String maskPhone(String value) {
        try {
            if (value != null && value.length() > 0) {
                return value.replaceAll("", "$1****$2");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    private String maskSecret(String value) {
        return value == null || value.length() == 0 ? value : "****";
    }

    /**
     * Guest token events are suppressed while a session exists, because guest mode is then
     * inactive. For example, setting a new token while logged in updates the field without
     * notifying anyone. Passing the same non-empty token again fires nothing.
     */
    public void setGuestToken(String guestToken) {
        WLogger.debug("", "set guest token:" + maskSecret(guestToken));
        if (this.guestToken == null || this.guestToken.length() == 0) {
            if (guestToken != null && guestToken.length() != 0) {
                this.guestToken = guestToken;
                if (!isLoggedIn()) {
                    notifyListeners(1);
                }
            }
        } else if (guestToken == null || guestToken.length() == 0) {
            this.guestToken = guestToken;
            if (!isLoggedIn()) {
                notifyListeners(2);
            }
        } else {
            if (!this.guestToken.equals(guestToken)) {
                this.guestToken = guestToken;
                if (!isLoggedIn()) {
                    notifyListeners(3);
                }
            }
        }

    }

    public void setSyncTime(long time) {
        syncTime = time;
    }

    public void addListener(ChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }

    /**
     * Fires events regardless of guest state. For example, null to "abc" fires 1, "abc" to ""
     * fires 2, "abc" to "xyz" fires 3, and "abc" to "abc" fires nothing.
     */
    public void setSessionId(String sessionId) {
        WLogger.debug("", "set session id:" + maskSecret(sessionId));
        if (this.sessionId == null || this.sessionId.length() == 0) {
            if (sessionId != null && sessionId.length() != 0) {
                this.sessionId = sessionId;
                notifyListeners(1);
            }
        } else if (sessionId == null || sessionId.length() == 0) {
            this.sessionId = sessionId;
            notifyListeners(2);
        } else {
            if (!this.sessionId.equals(sessionId)) {
                this.sessionId = sessionId;
                notifyListeners(3);
            }
        }

    }

    /**
     * Fires event 4 for any real change, but only when logged in or in guest mode, and that check
     * runs after the field is updated.
     */
    public void setMobile(String mobile) {
        WLogger.debug("", "set mobile:" + maskPhone(mobile));
        if (this.mobile == null || this.mobile.length() == 0) {
            if (mobile != null && mobile.length() != 0) {
                this.mobile = mobile;
                if (isLoggedIn() || isGuestMode()) {
                    notifyListeners(4);
                }
            }
        } else if (mobile == null || mobile.length() == 0) {
            this.mobile = mobile;
            if (isLoggedIn() || isGuestMode()) {
                notifyListeners(4);
            }
        } else {
            if (!this.mobile.equals(mobile)) {
                this.mobile = mobile;
                if (isLoggedIn() || isGuestMode()) {
                    notifyListeners(4);
                }
            }
        }

    }


    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    /**
     * The security key is cleared before the session id, so listeners that receive event 2 from
     * setSessionId already see an empty key.
     */
    public void logout() {
        setSecurityKey("");
        setSessionId("");
        setSyncTime(0);
    }

    public boolean isLoggedIn() {
        return sessionId != null && sessionId.length() > 0;
    }

    /**
     * 游客模式
     */
    public boolean isGuestMode() {
        // A session always takes precedence: when both a session and a guest token are set, this
        // returns false.
        return !isLoggedIn() && guestToken != null && guestToken.length() > 0;
    }

    public String getSessionId() {
        // Unlike the device id, user id and mobile getters, the session, guest token and security
        // key getters turn null into an empty string.
        return sessionId == null ? "" : sessionId;
    }

    public String getGuestToken() {
        return guestToken == null ? "" : guestToken;
    }

    public String getSecurityKey() {
        return securityKey == null ? "" : securityKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public String getMobile() {
        return mobile;
    }


    public interface ChangeListener {
        void onStateChanged(int state);
    }
}
