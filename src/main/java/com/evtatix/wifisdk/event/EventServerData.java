package com.evtatix.wifisdk.event;

/**
 * The event server's reply; status 1 is success.
 */
public class EventServerData {

    private int status;

    public int getStatus() {
        return status;
    }
}
