/*
 * Gson type token for a String-to-String map, used to parse the login reply.
 */
package com.evtatix.wifisdk.connect.xunshang;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class AuthResponseType extends TypeToken<Map<String, String>> {
	final XunshangConnection connection;
	
	AuthResponseType(XunshangConnection connection) {
        this.connection = connection;
    }
}
