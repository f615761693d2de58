/*
 * Tells whether the active connection is cellular or a Wi-Fi network outside the SDK's known
 * SSIDs. It asks ConnectivityManager for the connection type and WifiManager for the SSID, then
 * matches the SSID against Constant.ssids.
 */
package com.evtatix.wifisdk.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evtatix.wifisdk.sdk.Constant;

public class NetworkUtils {

	/**
	 * Whether the current connection is cellular, or Wi-Fi on an SSID that is not in the known list.
	 * Returns false when there is no active connection or it is of another type.
	 */
	public static boolean isMobileOrUnknownWifi (Context context) {   
        // The string null marks that no usable connection was found. It stays when the context,
        // manager or active network is null, or when the type is neither Wi-Fi nor mobile.
        String type = "null";
        if (context != null) {   
        	ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
            if(null!=cm){
            	NetworkInfo net = cm.getActiveNetworkInfo();  
                if (null != net) {   
                    if (net.getType() == ConnectivityManager.TYPE_WIFI) {
                    	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                    	WifiInfo info = wifiManager.getConnectionInfo();
                    	// Double quotes are stripped, so a quoted Home becomes Home before the
                    	// lookup.
                    	type = info.getSSID().replace("\"", "");
                    } else if (net.getType() == ConnectivityManager.TYPE_MOBILE) {
                    	type = "mobile";
                    }
                }   
            }
        }
        if (type.equals("null")) {
        	return false;
        } else if (type.equals("mobile")) {
        	return true;
        } else if (!isKnownSsid(type)) {
        	return true;
        }
        return false;   
    }
	
	public static boolean isKnownSsid(String ssid) {
		if (ssid != null) {
			// The match ignores case, so an entry home matches HOME; a null SSID is never known.
			for (String str : Constant.ssids) {
				if (str.toUpperCase().equalsIgnoreCase(ssid.toUpperCase())) return true;
			}
		}
		return false;
	}
	
}
