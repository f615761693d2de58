/*
 * Keeps the context and ConnectCallback from init and passes them to a new PortalWebView on each
 * connect. init must come first, because connect passes whatever is stored. A repeated connect
 * cancels and releases the previous PortalWebView before replacing it. cancel and release only
 * forward to the current one.
 */
package com.sysaren.linkme.lib.biswifi.third.redirect;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.card.CardDetail;
import com.sysaren.linkme.lib.biswifi.module.portal.PortalInfo;

public class UaConnector {
    private ConnectCallback callback;
    private Context context;
    private PortalWebView connector;

    /**
     * Sets the static RedirectLog switch, which affects every class that logs through it, not only
     * this instance.
     */
    public UaConnector(boolean logEnabled) {
        RedirectLog.setEnabled(logEnabled);
    }

    public void cancel() {
        RedirectLog.log("UASDK", "cancel connect.");
        if (connector != null) {
            connector.cancel();
        }
    }

    public void init(Context context, ConnectCallback callback) {
        RedirectLog.log("UASDK", "init.");
        this.context = context;
        this.callback = callback;
    }

    public void connect(WItem wifiInfo, CardDetail cardDetail, PortalInfo portalInfo, int timeout) {
        RedirectLog.log("UASDK", "connect.");
        if (connector != null) {
            connector.cancel();
            connector.release();
        }
        connector = new PortalWebView(context, callback);
        connector.login(wifiInfo, cardDetail, portalInfo, timeout);
    }

    public void release() {
        RedirectLog.log("UASDK", "release.");
        if (connector != null) {
            connector.release();
        }
    }
}
