/*
 * Declares the operations a network implementation provides: enabling and detecting the network,
 * starting and stopping online checks, and logon and logout with or without a timeout. It also
 * declares accessors for the public-key modulus and exponent, app id, user info and AP info. Logon
 * and logout return void and take an android.os.Handler.
 */
package com.chinamobile.app.lib.inter;

import android.os.Handler;

public interface NetworkService {
    public boolean isNetEnabled();

    public void setNetEnabled(boolean netEnabled);

    public void setCurNetType(int netType);

    public void detectNetWork();
    
    public void startCheckOnline();

    public void stopCheckOnline();

    public String getUserInfo();
    public void doLogon(Handler handler,String user);

    public void doLogout(Handler handler, String sessionid);

    public void doLogon(Handler handler, String userNo, int timeout);

    public void doLogout(Handler handler, String userNo, int timeout);



    // 设置公钥
    public String getModulus();

    public String getExponent();

    public void setModulus(String modulus);

    public void setExponent(String exponent);

    // APP id
    public String getAppid();

    public void setAppid(String appid);

    // 当前Ap信息
    public String getApInfo();

    public void setUserInfo(String userInfo);

    public void startSrv(String ifname);

}
