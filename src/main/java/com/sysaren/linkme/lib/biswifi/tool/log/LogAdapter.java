/*
 * Bridges the ILog interface to the app's Lg logger: each level forwards the tag and message to
 * the matching Lg *WithTag method.
 */
package com.sysaren.linkme.lib.biswifi.tool.log;

import com.sysaren.linkme.immutable.log.Lg;

public class LogAdapter implements ILog {

    @Override
    public void v(String tag, String msg) {
        Lg.vWithTag(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        Lg.dWithTag(tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        Lg.iWithTag(tag, msg);
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        Lg.wWithTag(tag, msg, tr);
    }

    /**
     * The overloads without a throwable pass null as the third argument, as the two-argument e
     * below does.
     */
    @Override
    public void w(String tag, String msg) {
        Lg.wWithTag(tag, msg, null);
    }

    @Override
    public void e(String tag, String msg) {
        Lg.eWithTag(tag, msg, null);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        Lg.eWithTag(tag, msg, tr);
    }

}
