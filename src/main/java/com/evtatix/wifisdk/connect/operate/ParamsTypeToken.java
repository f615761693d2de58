package com.evtatix.wifisdk.connect.operate;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class ParamsTypeToken extends TypeToken<Map<String, String>> {
    final TrueWifiOperate operate;

    ParamsTypeToken(TrueWifiOperate operate)
    {
        this.operate = operate;
    }
}
