package com.sysaren.linkme.lib.biswifi.module.billing;

import com.sysaren.linkme.lib.biswifi.module.http.WHBResponse;

/**
 * 上报地址的服务端返回
 */
class BillingResponse extends WHBResponse {
}
