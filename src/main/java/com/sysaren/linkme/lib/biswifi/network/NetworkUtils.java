/*
 * Static helpers that read the device's current network through ConnectivityManager.
 * getActiveNetworkType classifies the active network as wifi (0), a mobile generation (2, 3, 4, or
 * 1 when the subtype is not listed) or -1, and getNetworkTypeName turns that code into a label;
 * getActiveNetworkName chains the two. Separate checks report whether internet is available,
 * whether any wifi network is connected, whether a permission is granted and whether mobile data
 * is switched on. isWifiConnected and isMobileDataEnabled log failures and return false rather
 * than throwing.
 */
package com.sysaren.linkme.lib.biswifi.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.lang.reflect.Method;

public class NetworkUtils {

    // 返回值：2=2G，3=3G，4=4G，1=普通移动网络
    private static int getNetworkGeneration(NetworkInfo networkInfo){
        // Expects a non-null mobile NetworkInfo; for example NETWORK_TYPE_HSPA gives 3 and LTE
        // gives 4, while any unlisted subtype, such as NETWORK_TYPE_NR, falls to 1.
        switch (networkInfo.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;

            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;

            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 4;

            default:
                return 1;
        }
    }

    /**
     * Translates codes from getActiveNetworkType, not ConnectivityManager type constants: 0 means
     * wifi here, whereas ConnectivityManager.TYPE_WIFI is 1. For instance 4 gives "4g", and -1 or
     * any code outside 0 to 4 gives "unknown".
     */
    public static String getNetworkTypeName(int type) {
        String consoleTypeName;
        switch (type) {
            case 0:
                consoleTypeName = "wifi";
                break;

            case 1:
                consoleTypeName = "mobile";
                break;

            case 2:
                consoleTypeName = "2g";
                break;

            case 3:
                consoleTypeName = "3g";
                break;

            case 4:
                consoleTypeName = "4g";
                break;

            default:
                consoleTypeName = "unknown";
                break;
        }

        return consoleTypeName;
    }

    public static boolean isInternetAvailable(Context context) {
        // Returns false without querying the network when this package lacks the INTERNET
        // permission.
        if (NetworkUtils.hasPermission(context, Manifest.permission.INTERNET)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != connectivityManager) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // isAvailable reports that a connection is possible, not that one is established.
                return null != networkInfo && networkInfo.isAvailable();
            }
        }

        return false;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checks the grant against this app's own package name, so it answers for the calling app
        // only.
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isMobileDataEnabled(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connectivityManager) {
            try {
                // Looks up getMobileDataEnabled by reflection on the manager's runtime class; if
                // the lookup, access or invocation throws, the result is false, so false can mean
                // either disabled or unknown.
                Method method = connectivityManager.getClass().getDeclaredMethod("getMobileDataEnabled");
                method.setAccessible(true); // Make the method callable
                // get the setting for "mobile data"
                return (Boolean) method.invoke(connectivityManager);
            } catch (Exception e) {
                WLogger.error("isMobileDataEnabled occurs errors");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Wifi网络是否连接
     * */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (connectivityManager != null) {
                // From Lollipop on, each Network is queried individually; a failure for one
                // network is logged and that network skipped, so the rest are still checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Network[] networks = connectivityManager.getAllNetworks();
                    if (null != networks) {
                        for (Network network : networks) {
                            if (null != network) {
                                NetworkInfo networkInfo = null;
                                try {
                                    networkInfo = connectivityManager.getNetworkInfo(network);
                                } catch (Exception e) {
                                    WLogger.warn("NetworkUtils", "getNetworkInfo occurs errors", e);
                                }
                                // Only the CONNECTED state counts; a wifi network still CONNECTING
                                // gives false.
                                if (null != networkInfo && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    // Older releases use getAllNetworkInfo instead of per-Network queries.
                    NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
                    if (null != networkInfos) {
                        for (NetworkInfo networkInfo : networkInfos) {
                            if (null != networkInfo && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure during the scan ends it and falls through to false.
            WLogger.error("NetworkUtils", "isWifiConnected occurs errors", e);
        }

        return false;
    }


    /**
     * 获取当前活跃网络类型
     *
     * @param context 上下文
     * @return 0：WiFi网络
     * 1：普通移动网络
     * 2：2G网络
     * 3：3G网络
     * 4：4G网络
     * -1：未知网络
     */
    public static int getActiveNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Only the active (default) network is inspected, so with wifi and mobile both up the
            // answer follows whichever is the default.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // WiFi网络
            if (null != networkInfo && ConnectivityManager.TYPE_WIFI == networkInfo.getType()
                    && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                return 0;
            }

            // 移动网络
            if (null != networkInfo && ConnectivityManager.TYPE_MOBILE == networkInfo.getType()
                    && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                // Example: a connected mobile network on LTE returns 4, which getNetworkTypeName
                // turns into "4g".
                return getNetworkGeneration(networkInfo);
            }
        }

        // -1 covers no manager, no active network, a state other than CONNECTED, and types such as
        // ethernet.
        return -1;
    }

    public static String getActiveNetworkName(Context context) {
        // Example: with no active network this is -1, which becomes "unknown".
        int activeNetworkType = getActiveNetworkType(context);

        // 将网络类型转换成字符串
        return getNetworkTypeName(activeNetworkType);
    }

}
