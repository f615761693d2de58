/*
 * Keeps one shared strategy for judging whether a scanned WItem should be connected to, and
 * forwards evaluate, describe and refresh to it. init and setTreeEnabled rebuild the strategy. The
 * tree strategy is chosen only when the flag is on and a context has been stored; otherwise the
 * level threshold is used. If evaluate, describe or refresh is called before init, a strategy is
 * built on demand, and it is the level one because context is still null.
 */
package com.sysaren.linkme.lib.biswifi.module.model.decision;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

public class DecisionManager {
    private static final Object LOCK = new Object();
    private static volatile DecisionManager instance;

    private Context context;
    private DecisionStrategy strategy;

    /**
     * Defaults to true, so init picks TreeDotDecision unless setTreeEnabled(false) ran earlier.
     */
    private boolean treeEnabled = true;

    private DecisionManager() {
    }

    public static DecisionManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new DecisionManager();
                }
            }
        }
        return instance;
    }

    private void rebuildStrategy() {
        if (treeEnabled && context != null) {
            strategy = new TreeDotDecision(context);
        } else {
            strategy = new LevelDecision();
        }
    }

    public int evaluate(WItem item) {
        if (strategy == null) {
            rebuildStrategy();
        }
        return strategy.evaluate(item);
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        rebuildStrategy();
    }

    public void setTreeEnabled(boolean enabled) {
        // Only a real change rebuilds, so repeating the same value does not construct
        // TreeDotDecision again and re-run the tree manager's init.
        if (treeEnabled != enabled) {
            WLogger.debug("DecisionMgr", "support decision tree " + enabled);
            treeEnabled = enabled;
            rebuildStrategy();
        }
    }

    public String describe() {
        if (strategy == null) {
            rebuildStrategy();
        }
        return strategy.describe();
    }

    public void refresh() {
        if (strategy == null) {
            rebuildStrategy();
        }
        strategy.refresh();
    }
}
