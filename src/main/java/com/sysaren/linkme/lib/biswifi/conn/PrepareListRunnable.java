/*
 * Waits briefly for the owner's wifi list to fill. If the owner is still running and the list is
 * not empty, it restarts the owner's AP check and connect flow, passing the time elapsed since
 * startTime.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.util.List;

class PrepareListRunnable implements Runnable {
    SmartConnector owner;
    long startTime;

    @Override
    public void run() {
        int tryTimes = 5;
        // The pre-decrement ends the loop after at most four one-second sleeps. It also exits
        // early once the list has items or the owner has finished.
        while (!owner.isFinished() && --tryTimes > 0 && owner.wifiList.copyItems().size() == 0) {
            TimeUtils.sleep(1000L);
        }

        boolean isFinished = owner.isFinished();
        if ( isFinished ) {
            WLogger.debug(owner.logTag, "prepare list ignore.");
        } else {
            List<?> itemArrayList = owner.wifiList.copyItems();
            int size = itemArrayList.size();
            if (size == 0) {
                WLogger.debug(owner.logTag, "prepare list fail.");
            } else {
                WLogger.debug(owner.logTag, "prepare list success.");

                long endTime = TimeUtils.currentTimeMillis();
                long consume = endTime - startTime;

                // The milliseconds elapsed since startTime are cast to int and passed on as
                // checkApThenConnect's timeoutMs argument.
                owner.checkApThenConnect((int) consume);
            }
        }
    }
}
