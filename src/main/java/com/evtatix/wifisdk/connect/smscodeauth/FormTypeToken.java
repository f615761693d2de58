/*
 * Wraps FormBean in a Gson TypeToken so SubwaySmsCodeAuth.connectWithFlag can rebuild the saved
 * form from its JSON.
 */
package com.evtatix.wifisdk.connect.smscodeauth;

import com.google.gson.reflect.TypeToken;
import com.evtatix.wifisdk.connect.operate.FormBean;

class FormTypeToken extends TypeToken<FormBean> {
	final SubwaySmsCodeAuth owner;

	FormTypeToken(SubwaySmsCodeAuth owner) {
		this.owner = owner;
	}
}
