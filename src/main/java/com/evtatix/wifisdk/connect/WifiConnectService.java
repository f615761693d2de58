package com.evtatix.wifisdk.connect;

import android.content.Context;

import com.evtatix.wifisdk.entity.ClientAccount;

import java.util.List;

/**
 * 运行在 WiFi热点中的服务
 *
 */
public interface WifiConnectService {



    public boolean isBusinessCanceled();


    /**
     * cancelToken is the AuthCancelToken that callers use to cancel the attempt.
     */
    public int connectWithAccounts(Context context, String ssid , List<ClientAccount> accounts, AuthCancelToken cancelToken);


    public int getAccountId();


    public int getErrorCode();

    public int logout(Context context);

}
