/*
 * Gson type token for parsing connect replies into a String map.
 */
package com.evtatix.wifisdk.connect.baimi;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class ConnectResponseToken extends TypeToken<Map<String, String>> {}
