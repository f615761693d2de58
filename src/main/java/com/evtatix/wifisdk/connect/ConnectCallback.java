package com.evtatix.wifisdk.connect;

import android.content.Context;

/**
 * Subclasses receive onConnect with a code for ssid and must implement cancel.
 */
public abstract class ConnectCallback
{
    public ConnectCallback()
    {
    }

    public abstract void onConnect(SDK sdk, Context context, String ssid, int code);

    public abstract void cancel();
}
