/*
 * Reads this app's version code and version name from PackageManager, using the package name of
 * the application context.
 */
package com.sysaren.linkme.lib.biswifi.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersionUtil {

    /**
     * Looks up the package of the application context rather than the passed context itself, and
     * returns 0 when NameNotFoundException is thrown.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return versionCode;
    }


    /**
     * Falls back to "" when the package lookup throws NameNotFoundException; otherwise it returns
     * PackageInfo.versionName as is.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return versionName;
    }
}
