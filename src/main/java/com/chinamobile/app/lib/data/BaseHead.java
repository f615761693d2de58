package com.chinamobile.app.lib.data;

/**
 * BaseHead (对象头)
 * <p>Description: 对象头</p>
 */
public class BaseHead {

    /**
     * These fields stay null until a setter assigns them.
     */
    String retflag;

    String reason;

    String resultCode;

    /**
     * @return the retflag
     */
    public String getRetflag() {
        return retflag;
    }

    /**
     * @param retflag
     *            the retflag to set
     */
    public void setRetflag(String retflag) {
        this.retflag = retflag;
    }

    /**
     * @return the reason
     */
    public String getReason() {
        return reason;
    }

    /**
     * @param reason
     *            the reason to set
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * @return the resultCode
     */
    public String getResultCode() {
        return resultCode;
    }

    /**
     * @param resultCode
     *            the resultCode to set
     */
    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public final String toString() {

        // toString is final, so subclasses keep this format. Null fields print as "null".
        return "BaseHead [reason=" + reason + ", retflag=" + retflag + ", resultCode=" + resultCode + "]";
    }

}
