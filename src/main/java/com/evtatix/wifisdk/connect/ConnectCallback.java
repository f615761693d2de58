package com.evtatix.wifisdk.connect;

import android.content.Context;

/**
 * Subclasses receive disconnect with a code for ssid and must implement cancel.
 */
public abstract class ConnectCallback
{
    public ConnectCallback()
    {
    }

    public abstract void disconnect(SDK sdk, Context context, String ssid, int code);

    public abstract void cancel();
}
