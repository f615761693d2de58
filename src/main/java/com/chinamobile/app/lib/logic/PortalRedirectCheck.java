package com.chinamobile.app.lib.logic;

import com.chinamobile.app.lib.data.BS;
import com.chinamobile.app.lib.inter.Constants;
import com.chinamobile.app.lib.util.MessageException;
import com.chinamobile.app.lib.util.SettingUtility;
import com.chinamobile.app.lib.util.StringUtil;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * @ClassName:PortalRedirectCheck
 * @Description:检查和Portal重定向有关的参数设置是否正确
 */

final class PortalRedirectCheck implements Runnable {

    private PortalManager manager;
    private final String redirectUrl;

    PortalRedirectCheck(PortalManager manager, String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @Override
    public final void run() {
        // All failed checks are collected into one message, so at most one error report is built
        // per run.
        StringBuffer checkMsg = new StringBuffer();
        boolean hasError = false;
        String wlanacname = BS.apParamsMap.get("wlanacname");
        String wlanuserip = BS.apParamsMap.get("wlanuserip");
        String ssidInSetting = BS.apParamsMap.get("ssid");
        // The user IP must parse as either IPv4 or IPv6.
        if (wlanuserip == null || !((InetAddressUtils.isIPv4Address(wlanuserip) || InetAddressUtils.isIPv6Address(wlanuserip)))) {
            checkMsg.append("SDK检测AC分配IP地址错误! ");
            hasError = true;
        }
        if (!StringUtil.isNotEmpty(wlanacname)) {
            checkMsg.append("wlanacname 未配置 ! ");
            hasError = true;
        }
        // Passes only when the SSID from the AP parameters is present and equals
        // PortalManager.ssid.
        if (!(StringUtil.isNotEmpty(ssidInSetting) && PortalManager.ssid.equals(ssidInSetting))) {
            checkMsg.append("AC SSID 配置不正确，不是 " + PortalManager.ssid);
            hasError = true;
        }
        if (hasError) {
            checkMsg.append(" Portal重定向地址为：" + redirectUrl);
            // Appending an empty string turns a null MAC into the text "null".
            Constants.ErrorReporter.buildError(new MessageException(checkMsg.toString()), 0, SettingUtility.getThisMac() + "", null, null);
        }
    }
}
