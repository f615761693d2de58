// Stand-in for the maker's HTTP library (com.sysaren.linkme.lib.net), which is not in the tree.
package com.sysaren.linkme.lib.net;

/**
 * Outcome of a request. code() is the HTTP code, or -1 when no response arrived.
 */
public class BaseStatus {

    /** Transport is not known: the stand-in has no Context to ask. */
    public static final int TRANSPORT_UNKNOWN = 0;

    private final boolean successful;
    private final int code;
    private final Throwable throwable;
    private final Object tag;

    public BaseStatus(boolean successful, int code, Throwable throwable, Object tag) {
        this.successful = successful;
        this.code = code;
        this.throwable = throwable;
        this.tag = tag;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public int code() {
        return code;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public int getTransport() {
        return TRANSPORT_UNKNOWN;
    }

    public int getLastUsedTransport() {
        return TRANSPORT_UNKNOWN;
    }

    /**
     * The request URL (with its query).
     */
    public Object getTag() {
        return tag;
    }
}
