package com.sysaren.linkme.lib.biswifi.module.password;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.http.WResponse;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.module.luck.LuckManager;
import com.sysaren.linkme.lib.biswifi.module.luck.LuckPasswordEntry;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;

import java.util.List;

/**
 * Shared passwords: fetch, upload, error and BSSID reports, through the four password tasks.
 */
public class PasswordMgr {
    private static final String TAG = "PasswordMgr";
    private static volatile PasswordMgr instance;

    /**
     * Uploads are the user's choice, so both are off until the host allows them.
     */
    private volatile boolean allowPutSharePassword;
    private volatile boolean allowPutOpenPassword;

    public static PasswordMgr getInstance() {
        if (instance == null) {
            synchronized (PasswordMgr.class) {
                if (instance == null) {
                    instance = new PasswordMgr();
                }
            }
        }
        return instance;
    }

    private PasswordMgr() {
    }

    public void setAllowPutSharePassword(boolean allow) {
        allowPutSharePassword = allow;
    }

    public void setAllowPutOpenPassword(boolean allow) {
        allowPutOpenPassword = allow;
    }

    /**
     * Same as the contract's decodePasswordWithEncode: "v2" is the cache key, anything else the
     * app key.
     */
    public String decodePassword(String pwd, String pwdEncode) {
        return SecureUtils.decryptByVersion(pwd, pwdEncode);
    }

    /**
     * An open network (no security) needs allowPutOpenPassword, any other allowPutSharePassword.
     */
    public void putSharePassword(WItem item, String password, final PutPwdCallback callback) {
        boolean open = item.security == WItem.SECURITY_NONE;
        if (open ? !allowPutOpenPassword : !allowPutSharePassword) {
            WLogger.debug(TAG, "put password not allowed.");
            if (callback != null) {
                callback.onPutPwdFail(-1, "put password not allowed");
            }
            return;
        }
        new PutSharePasswordTask(item, password, new HttpListener<PutSharePasswordResponse>() {
            @Override
            public void onResult(HttpResult<PutSharePasswordResponse> result) {
                if (callback == null) {
                    return;
                }
                PutSharePasswordResponse response = result.getResponse();
                if (response != null && response.isOK()) {
                    callback.onPutPwdSuccess();
                } else {
                    callback.onPutPwdFail(codeOf(result), msgOf(result));
                }
            }
        }).exec();
    }

    /**
     * The password comes back re-encrypted to the cache key, so its encode is "v2". A TestShared
     * item gets the luck password that LuckManager holds for it, the server is asked only without.
     */
    public void getSharePassword(WItem item, int delayMillis, final GetPwdCallback callback) {
        if (item.wifiType == WifiType.TestShared) {
            List<LuckPasswordEntry> luck = LuckManager.getInstance().query(item.ssid, item.bssid, 1);
            if (!luck.isEmpty()) {
                if (callback != null) {
                    callback.onGetPwdSuccess(luck.get(0).password, luck.get(0).pwdEncode);
                }
                return;
            }
        }
        new GetSharePasswordTask(item, new HttpListener<GetSharePasswordResponse>() {
            @Override
            public void onResult(HttpResult<GetSharePasswordResponse> result) {
                if (callback == null) {
                    return;
                }
                GetSharePasswordResponse response = result.getResponse();
                if (response != null && response.isOK() && response.data != null) {
                    callback.onGetPwdSuccess(SecureUtils.reencryptDes3(response.data.pwd, response.data.keyIndex), "v2");
                } else {
                    callback.onGetPwdFail(codeOf(result), msgOf(result));
                }
            }
        }).delay(delayMillis);
    }

    public void reportSharePasswordError(WItem item, ReportCallback callback) {
        reportSharePasswordError(item, 0, callback);
    }

    public void reportSharePasswordError(WItem item, int delayMillis, ReportCallback callback) {
        new ReportPasswordErrorTask(item.ssid, item.bssid, item.appId, item.shKey,
                new ReportListener<ReportPasswordErrorResponse>(callback)).delay(delayMillis);
    }

    public void reportShareBssid(WItem item, int delayMillis, ReportCallback callback) {
        new ReportShareBssidTask(item, new ReportListener<ReportShareBssidResponse>(callback)).delay(delayMillis);
    }

    /**
     * The server's code when it answered, else the HTTP code (-1 without a response).
     */
    private static int codeOf(HttpResult<? extends WResponse> result) {
        return result.getResponse() != null ? result.getResponse().code() : result.getCode();
    }

    private static String msgOf(HttpResult<? extends WResponse> result) {
        return result.getResponse() != null ? result.getResponse().msg() : "http error " + result.getCode();
    }

    private static class ReportListener<T extends WResponse> implements HttpListener<T> {
        private final ReportCallback callback;

        ReportListener(ReportCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(HttpResult<T> result) {
            WLogger.debug(TAG, "report result:" + codeOf(result));
            if (callback != null) {
                callback.onReportResult(codeOf(result), msgOf(result));
            }
        }
    }

    public interface GetPwdCallback {
        void onGetPwdFail(int code, String message);

        void onGetPwdSuccess(String pwd, String pwdEncode);
    }

    public interface PutPwdCallback {
        void onPutPwdFail(int code, String message);

        void onPutPwdSuccess();
    }

    /**
     * code is 200 when the server took the report.
     */
    public interface ReportCallback {
        void onReportResult(int code, String message);
    }
}
