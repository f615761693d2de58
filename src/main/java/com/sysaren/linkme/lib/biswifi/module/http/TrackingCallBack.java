/*
 * Wraps another request callback. Before forwarding each response to the wrapped one, it may send
 * a tracking event through TrackDispatcher.notifyCellular.
 */
package com.sysaren.linkme.lib.biswifi.module.http;

import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.tool.track.TrackDispatcher;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

import org.json.JSONObject;

public class TrackingCallBack<T> implements IRequestCallBack<T> {

    private IRequestCallBack<T> delegate;
    public TrackingCallBack(IRequestCallBack<T> delegate) {
        this.delegate = delegate;
    }

    /**
     * The event payload is a JSON object whose only key is "request", set to the status tag. Any
     * exception while building or sending it is logged and swallowed, so the delegate is still
     * called. A null delegate just drops the response.
     */
    @Override
    public void onResponse(BaseStatus status, T response) {
        // report successful requests on transport 3 whose last used transport was 1
        if (status.isSuccessful()
                && status.getTransport() == 3
                && status.getLastUsedTransport() == 1) {
            try {
                JSONObject extend = new JSONObject();
                extend.put("request", status.getTag());
                TrackDispatcher.notifyCellular(extend.toString());
            } catch (Exception e) {
                WLogger.warn("WRequestCallBack", "track exception", e);
            }
        }
        if (delegate != null) {
            delegate.onResponse(status, response);
        }
    }
}
