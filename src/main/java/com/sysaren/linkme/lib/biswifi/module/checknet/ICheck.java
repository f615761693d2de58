/*
 * Handle for a network check that can be started and cancelled.
 */
package com.sysaren.linkme.lib.biswifi.module.checknet;

public interface ICheck {
    void check();

    void cancel();
}
