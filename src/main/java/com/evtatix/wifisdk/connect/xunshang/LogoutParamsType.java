/*
 * Gson type token for a String-to-String map, used for saved logout parameters and the logout
 * reply.
 */
package com.evtatix.wifisdk.connect.xunshang;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class LogoutParamsType extends TypeToken<Map<String, String>> {
	final XunshangConnection connection;
	
	LogoutParamsType(XunshangConnection connection) {
        this.connection = connection;
    }
}
