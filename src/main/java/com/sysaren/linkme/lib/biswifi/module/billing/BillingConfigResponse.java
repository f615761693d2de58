/*
 * Server reply for the billing config; data holds the encrypted text that requestConfig decrypts.
 */
package com.sysaren.linkme.lib.biswifi.module.billing;

import com.sysaren.linkme.lib.biswifi.module.http.WResponse;

/**
 * account config response
 */
class BillingConfigResponse extends WResponse {

    public String data;

}
