/*
 * Gson type token for parsing logout replies into a String map.
 */
package com.evtatix.wifisdk.connect.baimi;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class LogoutResponseToken extends TypeToken<Map<String, String>> {}
