/*
 * Checked exception that keeps its message in its own field, since the superclass is constructed
 * without one; the other final overrides delegate to Throwable.
 */
package com.chinamobile.app.lib.util;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class MessageException extends Exception {

    private String message;

    public MessageException(String message) {
        this.message = message;
    }

    private static void noop() {
    }

    public final Throwable getCause() {
        return super.getCause();
    }

    /**
     * Throwable's version calls getMessage, so this and toString both show the constructor's text,
     * e.g. new MessageException("x") prints as its class name followed by ": x".
     */
    public final String getLocalizedMessage() {
        return super.getLocalizedMessage();
    }

    public final String getMessage() {
        return this.message;
    }

    public final StackTraceElement[] getStackTrace() {
        return super.getStackTrace();
    }

    public final void printStackTrace() {
        super.printStackTrace();
    }

    public final void printStackTrace(PrintStream printStream) {
        super.printStackTrace(printStream);
    }

    public final void printStackTrace(PrintWriter printWriter) {
        super.printStackTrace(printWriter);
    }

    public final String toString() {
        return super.toString();
    }
}
