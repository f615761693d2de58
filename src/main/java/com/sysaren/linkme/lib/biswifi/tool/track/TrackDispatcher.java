/*
 * Keeps one process-wide list of ITrack listeners and fans each tracking event out to them.
 * Callers register listeners with addListener, then call a notify method whenever a scan, check or
 * connect step happens. Each registered listener then receives the matching event method
 * synchronously, in registration order. Because the list is static, all callers share it, and
 * clearListeners empties it for every caller at once.
 */
package com.sysaren.linkme.lib.biswifi.tool.track;

import com.sysaren.linkme.lib.biswifi.conn.WCompositeConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnDetail;
import com.sysaren.linkme.lib.biswifi.entity.WItem;

import java.util.ArrayList;
import java.util.List;

public class TrackDispatcher {
    /**
     * Shared by all static methods and starts empty, so a notification sent before any
     * registration reaches no listener.
     */
    private static List<ITrack> listeners = new ArrayList<>();

    public static void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }

    /**
     * Ignores null and skips a listener already present by equals, so registering the same
     * instance twice still yields one call per event.
     */
    public static void addListener(ITrack listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Like every notify method except notifyListUpdated, the payload is forwarded unchanged, null
     * included, and each listener decides whether to drop it.
     */
    public static void notifyTrackNet(String track) {
        for (ITrack listener : listeners) {
            if (listener != null) {
                listener.eventTrackNet(track);
            }
        }
    }

    public static void notifyCellular(String track) {
        for (ITrack listener : listeners) {
            if (listener != null) {
                listener.eventTransportCellular(track);
            }
        }
    }

    public static void notifyListScanSuccess(String track) {
        for (ITrack listener : listeners) {
            if (listener != null) {
                listener.eventListAfterScanSuccess(track);
            }
        }
    }

    public static void notifyListCountChecked(String track) {
        for (ITrack listener : listeners) {
            if (listener != null) {
                listener.eventListCountAfterCheckSuccess(track);
            }
        }
    }

    /**
     * Unlike the other string notifications, a null or empty track is dropped here, so a
     * listener's eventListUpdateAfterCheck only ever receives non-empty text.
     */
    public static void notifyListUpdated(String track) {
        if (track != null && track.length() > 0) {
            for (ITrack listener : listeners) {
                if (listener != null) {
                    listener.eventListUpdateAfterCheck(track);
                }
            }
        }
    }

    /**
     * The three check notifications share rnd, type and serialMode, which lets listeners tie the
     * start, success and fail of one check together; only the fail variant adds an error code and
     * message.
     */
    public static void notifyCheckStart(String rnd, String type, String serialMode) {
        for (ITrack listener : listeners) {
            if (listener != null) {
                listener.eventCheckBeforeCompositeConnectStart(rnd, type, serialMode);
            }
        }
    }

    public static void notifyCheckSuccess(String rnd, String type, String serialMode) {
        for (ITrack listener : listeners) {
            if (listener != null) {
                listener.eventCheckBeforeCompositeConnectSuccess(rnd, type, serialMode);
            }
        }
    }

    public static void notifyCheckFail(String rnd, String type, String serialMode, int error, String message) {
        for (ITrack listener : listeners) {
            if (listener != null) {
                listener.eventCheckBeforeCompositeConnectFail(rnd, type, serialMode, error, message);
            }
        }
    }

    public static void notifyCompositeStart(List<WItem> wList, WCompositeConnDetail connDetail) {
        for (ITrack listener : listeners) {
            if (listener != null) {
                listener.eventCompositeConnectStart(wList, connDetail);
            }
        }
    }

    public static void notifyCompositeFail(List<WItem> wList, WCompositeConnDetail connDetail) {
        for (ITrack listener : listeners) {
            if (listener != null) {
                listener.eventCompositeConnectFail(wList, connDetail);
            }
        }
    }

    /**
     * Besides the list and group detail that start and fail also pass, success hands over the
     * chosen item and its own connection detail.
     */
    public static void notifyCompositeSuccess(List<WItem> wList, WCompositeConnDetail connDetail, WItem w, WConnDetail d) {
        for (ITrack listener : listeners) {
            if (listener != null) {
                listener.eventCompositeConnectSuccess(wList, connDetail, w, d);
            }
        }
    }

    public static void notifyConnect(WItem w, WConnDetail connDetail) {
        for (ITrack listener : listeners) {
            if (listener != null) {
                listener.eventConnect(w, connDetail);
            }
        }
    }
}
