package com.evtatix.wifisdk.connect.smscodeauth;

import com.google.gson.reflect.TypeToken;
import com.evtatix.wifisdk.connect.operate.FormBean;

/**
 * FormBean的TypeToken
 */
class PortalFormTypeToken extends TypeToken<FormBean>{}
