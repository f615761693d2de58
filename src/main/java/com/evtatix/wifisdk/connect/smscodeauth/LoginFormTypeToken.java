package com.evtatix.wifisdk.connect.smscodeauth;

import com.google.gson.reflect.TypeToken;
import com.evtatix.wifisdk.connect.operate.FormBean;

/**
 * 用于反序列化缓存的FormBean
 */
class LoginFormTypeToken extends TypeToken<FormBean> {
}
