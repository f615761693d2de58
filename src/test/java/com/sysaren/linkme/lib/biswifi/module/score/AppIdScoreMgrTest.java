package com.sysaren.linkme.lib.biswifi.module.score;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppIdScoreMgrTest {

    @Test
    public void scoreIsTheFirstMatchingRuleOrTheDefault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandIn.server();
        AppIdScoreMgr scores = AppIdScoreMgr.getInstance();
        scores.refresh(context);
        StandIn.await(() -> scores.getScore(context, "10018", false) == 0.9);

        assertEquals(0.3, scores.getScore(context, "11000", false), 0);
        assertEquals(-1.0, scores.getScore(context, "99999", false), 0);
    }
}
