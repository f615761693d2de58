/*
 * Single-method callback that reports a WConnDetail status for one WItem.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import com.sysaren.linkme.lib.biswifi.entity.WItem;

public interface IConnCallback {
    void onConnectStatus(WItem item, WConnDetail detail);
}
