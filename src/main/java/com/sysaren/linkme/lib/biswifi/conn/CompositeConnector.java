/*
 * Tries a list of Wi-Fi items one after another until one connects, running each through its own
 * connector and forwarding its status. start marks the run active, records the start time, reports
 * the start and connects the first item that ConnectorFactory supports. A wrapped callback watches
 * each item's status: an uncontinuable error moves on to the next item, CONNECT_FINISH with
 * ERROR_OK ends in success, and Wi-Fi being off or the list running out ends in failure. Handler
 * message 10001 bounds the whole run with the total timeout, while each item connector gets
 * perTimeout. The active flag is shared by all paths; success, failure, timeout, pause, stop and
 * destroy clear it, and progress and outcome are not evaluated after that.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import android.content.Context;
import android.os.Message;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.tool.track.TrackDispatcher;
import com.sysaren.linkme.lib.biswifi.util.MainHandler;
import com.sysaren.linkme.lib.biswifi.util.TaskExecutor;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.util.List;

class CompositeConnector extends MainHandler implements IConnector {
    final String logTag = "CompositeConnector";
    private Context context;
    private List<WItem> items;
    private ICompositeConnCallback compositeCallback;
    private IConnCallback connectCallback;
    private WConnInput input;
    /**
     * Starts at -1 because connectNext pre-increments it, so the first item tried is index 0.
     */
    private int index = -1;
    private int totalTimeout;
    private int perTimeout;
    private long startTime;
    private boolean active;
    private IConnector currentConnector;

    CompositeConnector(Context context, List<WItem> items, WConnInput input, int perTimeout,
        final IConnCallback callback, ICompositeConnCallback compositeCallback) {
        this.context = context;
        this.items = items;
        this.input = input;
        this.perTimeout = perTimeout;
        this.compositeCallback = compositeCallback;

        // Wraps the caller's callback, which still receives every status, including those that
        // arrive after the run has ended.
        this.connectCallback = new IConnCallback() {
            @Override
            public void onConnectStatus(final WItem item, WConnDetail detail) {
                if (callback != null) {
                    callback.onConnectStatus(item, detail);
                }

                // A connect-stage event with an uncontinuable error makes the device forget that
                // SSID. It runs on TaskExecutor even when the run is inactive, and its exceptions
                // are only logged.
                if ((WConnEvent.ConnectEvent.isValid(detail.event)) &&
                    (WConnError.isUnContinuable(detail.error))) {
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WLogger.debug("CompositeConnector", "forget network begin." + item.ssid);

                                WifiUtils.removeNetworksBySsid(CompositeConnector.this.context, item.ssid);

                                WLogger.debug("CompositeConnector", "forget network end." + item.ssid);
                            } catch (Exception e) {
                                WLogger.warn("CompositeConnector", "forget network exception", e);
                            }
                        }
                    });
                }

                // Statuses that arrive after the run ended are neither reported as progress nor
                // allowed to advance to another item.
                if (isInactive()) {
                    WLogger.debug("CompositeConnector", "connect status ignore.");

                    return;
                }

                notifyProgress(item, detail);
                if (WConnError.isUnContinuable(detail.error)) {
                    WLogger.debug("CompositeConnector", "connect fail." + item.ssid);

                    // With Wi-Fi disabled, trying further items cannot help, so the run fails at
                    // once instead of calling connectNext.
                    if (!WifiUtils.isWifiEnabled(context)) {
                        WLogger.debug("CompositeConnector", "wifi disable.");

                        active = false;

                        cancelTimeout();

                        reportFail(WConnError.ExtraCode.CODE_COMPOSITE_WIFI_DISABLE, "wifi disable");
                    } else if (!connectNext()) {
                        WLogger.debug("CompositeConnector", "connect over.");

                        active = false;

                        cancelTimeout();

                        reportFail(WConnError.ExtraCode.CODE_COMPOSITE_TRY_OVER, "try over");
                    }
                } else if ((detail.error == WConnError.ERROR_OK) && (detail.event == WConnEvent.ConnectEvent.CONNECT_FINISH)) {
                    WLogger.debug("CompositeConnector", "connect success." + item.ssid);

                    active = false;

                    cancelTimeout();

                    notifySuccess(item, detail);
                }
            }
        };
    }

    private int getItemCount() {
        // A null list counts as zero items.
        return items != null ? items.size() : 0;
    }

    /**
     * Failures also go to TrackDispatcher, and the extra here always exists. Progress and success
     * leave the extra null when input is null.
     */
    private void reportFail(int code, String message) {
        WConnExtra extra = new WConnExtra();
        extra.code = code;
        extra.message = message;
        if (input != null) {
            extra.group = input.group;
            extra.serial = input.serial;
            extra.serialType = input.serialType;
            extra.serialMode = input.serialMode;
            extra.serialDecision = input.serialDecision;
        }
        WCompositeConnDetail detail = new WCompositeConnDetail(getItemCount(), getAttempt(),
            getElapsed(), extra);

        TrackDispatcher.notifyCompositeFail(this.items, detail);

        if (compositeCallback != null) {
            compositeCallback.onConnectFail(this.items, detail);
        }
    }

    private void notifyProgress(WItem item, WConnDetail itemDetail) {
        WConnExtra extra = null;
        if (input != null) {
            extra = new WConnExtra();
            extra.group = input.group;
            extra.serial = input.serial;
            extra.serialType = input.serialType;
            extra.serialMode = input.serialMode;
            extra.serialDecision = input.serialDecision;
        }
        WCompositeConnDetail detail = new WCompositeConnDetail(getItemCount(), getAttempt(),
            getElapsed(), extra);

        if (compositeCallback != null) {
            compositeCallback.onConnectProgress(this.items, detail, item, itemDetail);
        }
    }

    private void notifySuccess(WItem item, WConnDetail detail) {
        WConnExtra extra = null;
        if (input != null) {
            extra = new WConnExtra();
            extra.group = input.group;
            extra.serial = input.serial;
            extra.serialType = input.serialType;
            extra.serialMode = input.serialMode;
            extra.serialDecision = input.serialDecision;
        }
        WCompositeConnDetail compositeDetail =
            new WCompositeConnDetail(getItemCount(), getAttempt(), getElapsed(), extra);

        TrackDispatcher.notifyCompositeSuccess(this.items, compositeDetail, item, detail);

        if (compositeCallback != null) {
            compositeCallback.onConnectSuccess(this.items, compositeDetail, item, detail);
        }
    }

    @Override
    protected void onMessage(Message msg) {
        int what = msg.what;
        // Only timer events are handled, and of those only 10001 has an effect.
        if (WConnEvent.TimerEvent.isValid(what)) {
            handleTimeout(what);
        }
    }

    private void handleTimeout(int what) {
        switch (what) {
            case 10001:
                WLogger.debug(this.logTag, "connect timeout.");

                onTimeout();
                break;
        }
    }

    private void startTimeout(int timeout) {
        // A timeout of zero or less sets no overall limit. Cancelling first keeps at most one
        // 10001 message pending.
        if (timeout > 0) {
            cancelTimeout();
            sendMessageDelayed(10001, (long) timeout);
        }
    }

    private int getAttempt() {
        // For example, with 3 items: index -1 before the first try gives 0, index 1 gives 2, and
        // index 3 after the list runs out is capped to 3.
        return Math.min(index + 1, getItemCount());
    }

    private int getElapsed() {
        // A clock that moved backwards gives -1. For example, a start of 1000 and a current time
        // of 950 report -1 instead of -50.
        int elapsed = (int) (TimeUtils.currentTimeMillis() - startTime);
        if (elapsed < 0) {
            elapsed = -1;
        }
        return elapsed;
    }

    private void tryNext() {
        startTimeout(this.totalTimeout);

        if (!connectNext()) {
            WLogger.debug("CompositeConnector", "connect over.");

            active = false;

            cancelTimeout();

            reportFail(WConnError.ExtraCode.CODE_COMPOSITE_TRY_OVER, "try over");
        }
    }

    // Starts the next supported item; returns false once every item has been tried.
    private boolean connectNext() {
        if (this.items == null) {
            return false;
        }

        // Skips items with no connector and items whose init or start throws, so one bad item does
        // not end the run.
        while (++index < this.items.size()) {
            WItem item = this.items.get(index);
            IConnector connector = ConnectorFactory
                    .createConnector(context, item, input, connectCallback);
            if (connector != null) {
                WLogger.debug(this.logTag, "connect." + item);

                // Set before init, so a connector that throws stays current until a later item
                // replaces it.
                this.currentConnector = connector;
                try {
                    connector.init();

                    connector.start(perTimeout);

                    return true;
                } catch (Exception e) {
                    WLogger.warn(this.logTag, "connect exception", e);
                }
            } else {
                WLogger.debug(this.logTag, "connect not support." + item);
            }
        }

        return false;
    }

    private boolean isInactive() {
        return !active;
    }

    private void cancelTimeout() {
        removeMessages(10001);
    }

    private void onTimeout() {
        if (isInactive()) {
            WLogger.debug(this.logTag, "connect timeout ignore.");

            return;
        }

        // Clearing the flag before pausing makes the wrapper drop any status the paused connector
        // reports.
        active = false;

        if (this.currentConnector != null) {
            this.currentConnector.pause();
        }

        reportFail(WConnError.ExtraCode.CODE_COMPOSITE_TIMEOUT, "timeout");
    }

    private void notifyStart() {
        WConnExtra extra = null;
        if (input != null) {
            extra = new WConnExtra();
            extra.group = input.group;
            extra.serial = input.serial;
            extra.serialType = input.serialType;
            extra.serialMode = input.serialMode;
            extra.serialDecision = input.serialDecision;
        }
        WCompositeConnDetail detail = new WCompositeConnDetail(getItemCount(), getAttempt(),
            getElapsed(), extra);

        TrackDispatcher.notifyCompositeStart(this.items, detail);

        if (compositeCallback != null) {
            compositeCallback.onConnectStart(this.items, detail);
        }
    }

    @Override
    public void init() {
    }

    @Override
    public void start(int timeout) {
        WLogger.debug(this.logTag, "connect.");

        this.totalTimeout = timeout;

        WLogger.debug(this.logTag, "size:" + getItemCount() + ", total timeout:" +
            this.totalTimeout + ", per timeout:" + this.perTimeout);
        if ((WLogger.isEnabled()) && (this.items != null)) {
            for (WItem item : this.items) {
                WLogger.debug(this.logTag, item.toString());
            }
        }

        active = true;
        this.startTime = TimeUtils.currentTimeMillis();

        // Sent before tryNext while index is still -1, so the start detail shows attempt 0.
        notifyStart();

        tryNext();
    }

    @Override
    public void pause() {
        WLogger.debug(this.logTag, "cancel connect.");

        // The timeout is cancelled even when the run is already inactive. Only an active run
        // reports a cancel failure.
        cancelTimeout();
        if (isInactive()) {
            WLogger.debug(this.logTag, "cancel connect ignore.");

            return;
        }

        active = false;

        if (this.currentConnector != null) {
            this.currentConnector.pause();
        }

        reportFail(WConnError.ExtraCode.CODE_COMPOSITE_CANCEL, "cancel");
    }

    @Override
    public void stop() {
        WLogger.debug(this.logTag, "disconnect.");

        // Unlike pause, stop reports nothing to the composite callback and leaves disconnect
        // reporting to the current connector.
        active = false;

        cancelTimeout();
        if (this.currentConnector != null) {
            this.currentConnector.stop();
        }
    }

    @Override
    public void destroy() {
        WLogger.debug(this.logTag, "release.");

        active = false;

        // The timeout is cancelled before the current connector is destroyed, so no 10001 message
        // is handled afterwards.
        cancelTimeout();
        if (this.currentConnector != null) {
            this.currentConnector.destroy();
        }
    }
}
