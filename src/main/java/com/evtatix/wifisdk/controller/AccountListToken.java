/*
 * Gson type token for ArrayList<ClientAccount>, so JSON account lists deserialize with their
 * element type; it also holds its owning controller.
 */
package com.evtatix.wifisdk.controller;

import com.google.gson.reflect.TypeToken;
import com.evtatix.wifisdk.entity.ClientAccount;

import java.util.ArrayList;

class AccountListToken extends TypeToken<ArrayList<ClientAccount>> {
    final WifiAuthController owner;

    AccountListToken(WifiAuthController wifiAuthController) {
        super();
        this.owner = wifiAuthController;
    }
}
