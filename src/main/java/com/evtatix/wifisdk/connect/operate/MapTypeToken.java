/*
 * Gson type token for HashMap<String, Object>; the PortalAuth passed in is only stored.
 */
package com.evtatix.wifisdk.connect.operate;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class MapTypeToken extends TypeToken<HashMap<String, Object>> {

    final PortalAuth owner;

    MapTypeToken(PortalAuth owner) {
        this.owner = owner;

    }
}
