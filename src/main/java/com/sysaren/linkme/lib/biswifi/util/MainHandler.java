/*
 * Base class that delivers posted messages to a subclass's onMessage on the main thread.
 * Subclasses post by what code through the send helpers. An inner Handler bound to the main Looper
 * reaches its owner only through a WeakReference, so queued messages do not keep the owner
 * reachable, and messages that arrive after the owner is collected are dropped. After release()
 * the handler is null, so every later send or remove call does nothing.
 */
package com.sysaren.linkme.lib.biswifi.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class MainHandler {
    /**
     * Static nested class, so it holds no implicit reference to MainHandler; only the weak
     * ownerRef links them.
     */
    private static class WeakHandler extends Handler {
        WeakReference<MainHandler> ownerRef;

        WeakHandler(Looper looper, MainHandler owner) {
            super(looper);
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ownerRef != null) {
                MainHandler owner = ownerRef.get();
                if (owner != null) {
                    owner.onMessage(msg);
                }
            }
        }
    }
    /**
     * Each instance gets its own Handler on the main Looper, so onMessage always runs on the main
     * thread whatever thread sent the message.
     */
    private WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);

    protected abstract void onMessage(Message msg);

    protected void sendMessage(int what) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what));
        }
    }

    protected void sendMessageWithArgs(int what, int value) {
        if (handler != null) {
            // The int value travels in msg.arg1 and arg2 is fixed at 0.
            handler.sendMessage(handler.obtainMessage(what, value, 0));
        }
    }

    protected void sendMessageWithObj(int what, int arg1, int arg2, Object obj) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
        }
    }

    protected void sendMessageDelayed(int what, long delay) {
        if (handler != null) {
            // The delay is in milliseconds, counted from this call.
            handler.sendMessageDelayed(handler.obtainMessage(what), delay);
        }
    }

    /**
     * Drops only pending messages with this what code; a message already being handled is not
     * affected.
     */
    protected void removeMessages(int what) {
        if (handler != null) {
            handler.removeMessages(what);
        }
    }

    protected void release() {
        if (handler != null) {
            // Passing null removes every pending callback and message whatever its what code;
            // nulling the field afterwards makes the instance unusable for further posting.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
