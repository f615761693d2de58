/*
 * Signal levels that NetInfo.updateSignal maps the four-step Wi-Fi level onto.
 */
package com.sysaren.linkme.lib.biswifi.module.detectnet;

public enum NetSignal {
    UnKnown,
    Poor,
    Normal,
    Strong,
}
