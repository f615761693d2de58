package com.sysaren.linkme.lib.biswifi.module.http.retry;

public abstract class Request2<T> {
    protected HttpListener<T> listener;
    public Request2(HttpListener<T> listener) {
        this.listener = listener;
    }
    public abstract void cancel();
    public abstract void delay(long delayMills);
    public abstract void exec();
    /**
     * Schedules the first attempt after initialDelay; later attempts use retryDelayMills.
     */
    public abstract void retry(long initialDelay, int retryTimes, long [] retryDelayMills);
    /**
     * Returns true when another attempt was scheduled.
     */
    protected abstract boolean testRetry();
}
