/*
 * Receives the shared NetInfo whenever NetDetectMgr publishes a change.
 */
package com.sysaren.linkme.lib.biswifi.module.detectnet;

public interface NetDetectCallback {
    void onNetDetectChange(NetInfo netDetect);
}
