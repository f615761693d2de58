/*
 * Names the kind of portal reply parsed; start remains unless a reply element is seen.
 */
package com.evtatix.wifisdk.connect.chinanet;

public enum PortalState {
    start,
    Redirect,
    AuthenticationReply,
    LogoffReply
}
