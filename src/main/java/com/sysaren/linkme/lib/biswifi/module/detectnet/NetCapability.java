/*
 * Probe outcomes for a network: unknown, timeouts, failure, portal or success.
 */
package com.sysaren.linkme.lib.biswifi.module.detectnet;

public enum NetCapability {
    UnKnown,
    ConnectTimeout,
    SocketTimeout,
    Fail,
    Portal,
    Success,
}
