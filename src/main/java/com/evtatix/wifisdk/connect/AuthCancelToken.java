package com.evtatix.wifisdk.connect;

/**
 * Cancel flag shared by one authentication and the requests it makes. Requests check it before
 * and after they run and answer cancelResult() in place of a body.
 */
public class AuthCancelToken {

    private volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * The body of a cancelled request: empty, like a failed one.
     */
    public String cancelResult() {
        return "";
    }
}
