/*
 * Declares the callbacks for connecting through a list of WItem candidates: a start, progress for
 * each tried item, and a final failure or a success that names the item and its WConnDetail.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import com.sysaren.linkme.lib.biswifi.entity.WItem;

import java.util.List;

public interface ICompositeConnCallback {
    void onConnectStart(List<WItem> items, WCompositeConnDetail detail);
    void onConnectProgress(List<WItem> items, WCompositeConnDetail compositeDetail, WItem item, WConnDetail connDetail);
    void onConnectFail(List<WItem> items, WCompositeConnDetail detail);
    void onConnectSuccess(List<WItem> items, WCompositeConnDetail detail, WItem item, WConnDetail connDetail);
}
