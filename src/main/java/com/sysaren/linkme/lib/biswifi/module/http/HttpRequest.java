package com.sysaren.linkme.lib.biswifi.module.http;

import com.sysaren.linkme.lib.net.BaseOkHttpRequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;

/**
 * Base for the module's requests; the callback is wrapped in a TrackingCallBack.
 */
public abstract class HttpRequest<T> extends BaseOkHttpRequest<T> {

    public HttpRequest(Class<T> clazz, IRequestCallBack<T> callBack) {
        super(clazz, new TrackingCallBack<T>(callBack));
    }
}
