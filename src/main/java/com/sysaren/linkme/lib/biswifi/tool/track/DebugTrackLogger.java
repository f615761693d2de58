/*
 * ITrack that turns each tracking event into one WLogger debug line under tag "DebugTrack", which
 * WLogger writes as "WLog-DebugTrack". Nothing appears unless WLogger is enabled and has a logger,
 * yet each message string is still built before that check. Object arguments are printed through
 * string concatenation, so a null detail prints as "null". The items lists are never printed.
 */
package com.sysaren.linkme.lib.biswifi.tool.track;

import com.sysaren.linkme.lib.biswifi.conn.WCompositeConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnDetail;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.util.List;

public class DebugTrackLogger implements ITrack {

    @Override
    public void eventCompositeConnectStart(List<WItem> items, WCompositeConnDetail compositeConnDetail) {
        WLogger.debug("DebugTrack", "track{composite connect start:" + compositeConnDetail + "}");
    }

    @Override
    public void eventCompositeConnectFail(List<WItem> items, WCompositeConnDetail compositeConnDetail) {
        WLogger.debug("DebugTrack", "track{composite connect fail:" + compositeConnDetail + "}");
    }

    /**
     * Only the composite detail is logged; winSrv and connDetail are not used.
     */
    @Override
    public void eventCompositeConnectSuccess(List<WItem> items, WCompositeConnDetail compositeConnDetail, WItem winSrv, WConnDetail connDetail) {
        WLogger.debug("DebugTrack", "track{composite connect success:" + compositeConnDetail + "}");
    }

    @Override
    public void eventCheckBeforeCompositeConnectStart(String serial, String serialType, String serialMode) {
        WLogger.debug("DebugTrack", "track{check before composite start:serial:" + serial + ", serialType:" + serialType + ", serialMode:" + serialMode + "}");
    }

    @Override
    public void eventCheckBeforeCompositeConnectSuccess(String serial, String serialType, String serialMode) {
        WLogger.debug("DebugTrack", "track{check before composite success:serial:" + serial + ", serialType:" + serialType + ", serialMode:" + serialMode + "}");
    }

    /**
     * Appends the failure code and message after the three serial fields.
     */
    @Override
    public void eventCheckBeforeCompositeConnectFail(String serial, String serialType, String serialMode, int code, String msg) {
        WLogger.debug("DebugTrack", "track{check before composite fail:" + serial + ", serialType:" + serialType + ", serialMode:" + serialMode + ", code:" + code + ", message:" + msg + "}");
    }

    /**
     * Reads winSrv.ssid directly, so a null winSrv throws NullPointerException here, while a null
     * connDetail just prints "null".
     */
    @Override
    public void eventConnect(WItem winSrv, WConnDetail connDetail) {
        WLogger.debug("DebugTrack", "track{connect ssid:" + winSrv.ssid + ", detail:" + connDetail + "}");
    }

    /**
     * The list events take an already-formatted string and print it unchanged inside the braces.
     */
    @Override
    public void eventListAfterScanSuccess(String list) {
        WLogger.debug("DebugTrack", "track{list after scan success data:" + list + "}");
    }

    @Override
    public void eventListUpdateAfterCheck(String list) {
        WLogger.debug("DebugTrack", "track{list update after check data:" + list + "}");
    }

    @Override
    public void eventListCountAfterCheckSuccess(String list) {
        WLogger.debug("DebugTrack", "track{list count after check success data:" + list + "}");
    }

    /**
     * The two network events follow the same pattern with free-text messages.
     */
    @Override
    public void eventTransportCellular(String msg) {
        WLogger.debug("DebugTrack", "track{transport cellular:" + msg + "}");
    }

    @Override
    public void eventTrackNet(String msg) {
        WLogger.debug("DebugTrack", "track{track net:" + msg + "}");
    }
}
