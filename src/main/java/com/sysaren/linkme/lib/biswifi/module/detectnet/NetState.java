/*
 * Wi-Fi radio and connection states kept in NetInfo.netState.
 */
package com.sysaren.linkme.lib.biswifi.module.detectnet;

public enum NetState {
    UnKnown,
    Enabled,
    Disabled,
    Disconnected,
    Connected
}
