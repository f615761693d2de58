package com.evtatix.wifisdk.connect.soso;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Map&lt;String, String&gt;的TypeToken
 */
class ParamMapTypeToken extends TypeToken<Map<String, String>>{}
