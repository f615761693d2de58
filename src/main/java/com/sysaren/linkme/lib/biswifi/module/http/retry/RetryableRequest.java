/*
 * Base for requests that run on TaskExecutor and can be retried. exec() runs doExec once. retry()
 * also sets a retry count and a delay table. The subclass calls testRetry() from its failure path
 * to schedule the next attempt. cancel() stops attempts that have not yet reached doExec and calls
 * doCancel().
 */
package com.sysaren.linkme.lib.biswifi.module.http.retry;

import com.sysaren.linkme.lib.biswifi.util.TaskExecutor;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class RetryableRequest<T> {

    protected HttpListener<T> listener;
    private long[] retryDelayMills;
    private int retryTimes;
    private AtomicInteger counter;
    private boolean canceled;

    public RetryableRequest(HttpListener<T> listener) {
        this.listener = listener;
    }

    private boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
        doCancel();
    }

    /**
     * The cancel flag is checked before sleeping and again after. An interrupted sleep still goes
     * on to doExec unless the request was cancelled.
     */
    public void delay(final long delayMills) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) return;
                if (delayMills > 0) {
                    try {
                        Thread.sleep(delayMills);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (isCanceled()) return;
                }
                doExec();
            }
        });
    }

    /**
     * do real http
     */
    protected abstract void doExec();

    /**
     * cancel the http
     */
    protected abstract void doCancel();

    public void exec() {
        delay(0);
    }

    /**
     * retryDelayMills[i] is the wait before retry i+1, so it needs at least retryTimes entries.
     * With retry(0, 2, {1000, 3000}), the first attempt starts at once, the next two failures
     * retry after 1000 and 3000 ms, and a third failure makes testRetry() return false.
     */
    public void retry(long initialDelay, int retryTimes, long[] retryDelayMills) {
        this.retryTimes = retryTimes;
        this.retryDelayMills = retryDelayMills;
        counter = new AtomicInteger(0);
        delay(initialDelay);
    }

    /**
     * Always returns false after a plain exec(), because counter stays null. The caller then
     * reports the failure.
     */
    protected boolean testRetry() {
        if (counter != null) {
            int times = counter.incrementAndGet();
            if (times <= retryTimes) {
                delay(retryDelayMills[counter.get() - 1]);
                return true;
            }
        }
        return false;
    }

}
