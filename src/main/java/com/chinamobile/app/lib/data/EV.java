package com.chinamobile.app.lib.data;

import java.util.Date;

/**
 * EV (\uff08\u4e8b\u4ef6\u8bb0\u5f55\uff09
 * 
 * <p>
 * Description: 事件记录
 * </p>
 */

public class EV {

    // 错误信息
    public String errorCode;
    public String reason;
    // wifi信息
    public String mac;
    /**
     * None of the Constants.ErrorReporter builders set mac, wlanapmac or wlanacname, so they stay
     * null unless a caller fills them.
     */
    public String wlanapmac;
    public String wlanacname;
    // 时间
    public Date createAt;
    /**
     * sdk版本
     */
    public String sdkVersion = "pa.1.0.27";
    /**
     * 系统代码
     */
    public String osType = "0";
    // 客户编码
    public String custCode;
    // 错误码
    public int errorAction;

}
