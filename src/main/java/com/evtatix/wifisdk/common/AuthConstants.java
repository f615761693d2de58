package com.evtatix.wifisdk.common;

/**
 * SDK.init formats the two templates once, with the app's data directory and package name.
 */
public class AuthConstants {

    /** The SDK's database (see ApCache); %s is the app's data directory. */
    public static String databasePath = "%s/databases/wifiin_sdk.db";

    /** %s is the app's package name. */
    public static String broadcastAction = "%s.wifisdk.BROADCAST";

    /** Sent when a carrier hotspot has been authenticated. */
    public static final String ACTION_AP_CONNECTED = "com.evtatix.wifisdk.AP_CONNECTED";
}
