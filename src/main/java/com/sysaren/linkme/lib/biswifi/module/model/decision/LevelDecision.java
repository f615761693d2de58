/*
 * Judges only by level: a null item gives -1, above -80 gives 1, otherwise 0. For example, -70
 * gives 1 and -80 gives 0.
 */
package com.sysaren.linkme.lib.biswifi.module.model.decision;

import com.sysaren.linkme.lib.biswifi.entity.WItem;

class LevelDecision extends DecisionStrategy {
    @Override
    public int evaluate(WItem item) {
        if (item == null) {
            return -1;
        }

        if (item.level > -80) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    String describe() {
        return "level";
    }

}
