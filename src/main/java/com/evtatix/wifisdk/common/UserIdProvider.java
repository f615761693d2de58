package com.evtatix.wifisdk.common;

import android.content.Context;

import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The bound user as ServerController.login stored it.
 */
public class UserIdProvider {

    public static int getUserId(Context context) {
        return WiFiinPreferences.getPreferenceInt(context, "KEY_USERID", 0);
    }

    public static String getToken(Context context) {
        return WiFiinPreferences.getPreferenceString(context, "STRING_TOKEN");
    }

    public static String getPartnerUserId(Context context) {
        return WiFiinPreferences.getPreferenceString(context, "sdkpartneruserid");
    }

    /**
     * The body of the login request.
     */
    public static Map<String, Object> buildLoginParams(Context context, String partnerKey, String partnerUserId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sdkPartnerKey", partnerKey);
        params.put("sdkPartnerUserId", partnerUserId);
        params.put("deviceId", DeviceIdentity.getDeviceId(context));
        params.put("time", DeviceIdentity.getTime());
        params.put("clientVersion", "2.7.20");
        params.put("os", 0);
        return params;
    }
}
