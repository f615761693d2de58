/*
 * Values stored as JSON by BillingDataManager, which reads them back as a fallback in the cases
 * its getters check.
 */
package com.sysaren.linkme.lib.biswifi.module.billing;

/**
 * 上报相关数据的实体类
 */
class BillingData {
    /**
     * Returned by getBillingKey when no stored key is used: STG under WEnv.isStg(), PRD otherwise.
     */
    static final String BILLING_SECURITY_KEY_PRD = "YOUR_PRD_BILLING_SECURITY_KEY";
    static final String BILLING_SECURITY_KEY_STG = "YOUR_STG_BILLING_SECURITY_KEY";

    String billingKey;
    String billingConfigUrl;
    String billingUrl;
    String deviceId;

    /**
     * 业务产品线
     */
    String product;

    /**
     * 渠道标识
     */
    String channel;

    String sessionId;

}
