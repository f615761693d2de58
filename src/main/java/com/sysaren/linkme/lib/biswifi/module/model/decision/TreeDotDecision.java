/*
 * Thin adapter that sends every strategy call to the TreeDotMgr singleton. Building it runs that
 * manager's init, which loads the saved model and fetches an update. Each tree-strategy rebuild in
 * DecisionManager repeats that setup.
 */
package com.sysaren.linkme.lib.biswifi.module.model.decision;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.model.decision.tree.TreeDotMgr;

class TreeDotDecision extends DecisionStrategy {
    TreeDotDecision(Context context) {
        TreeDotMgr.getInstance().init(context);
    }

    @Override
    public int evaluate(WItem item) {
        return TreeDotMgr.getInstance().evaluate(item);
    }

    @Override
    String describe() {
        return TreeDotMgr.getInstance().describe();
    }

    @Override
    void refresh() {
        TreeDotMgr.getInstance().refresh();
    }
}
