/*
 * Base strategy whose defaults answer -1, an empty description, and a refresh that does nothing.
 */
package com.sysaren.linkme.lib.biswifi.module.model.decision;

import com.sysaren.linkme.lib.biswifi.entity.WItem;

abstract class DecisionStrategy {
    // 0:不连接，1:连接， -1:不知道
    int evaluate(WItem item) {
        return -1;
    }

    String describe() {
        return "";
    }

    void refresh() {
    }
}
