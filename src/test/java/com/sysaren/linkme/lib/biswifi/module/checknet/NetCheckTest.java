package com.sysaren.linkme.lib.biswifi.module.checknet;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sysaren.linkme.lib.biswifi.StandIn;
import com.sysaren.linkme.lib.biswifi.module.config.global.GlobalConfigMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetCheckTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The verdict when the configured check URL answers with that code, body and Location. */
    private int check(int code, String body, String location) throws Exception {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        if (body != null) {
            answer.addProperty("body", body);
        }
        if (location != null) {
            answer.addProperty("location", location);
        }
        StandIn.server().data().add("checkNet", answer);
        CompletableFuture<Integer> result = new CompletableFuture<>();
        NetCheck.start(context, 0, 5000, result::complete);
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void verdictFollowsTheAnswerOfTheConfiguredUrl() throws Exception {
        JsonElement original = StandIn.server().data().get("checkNet");
        GlobalConfigMgr.getInstance().init(context);
        StandIn.await(() -> GlobalConfigMgr.getInstance().getCheckNetConfig() != null);
        try {
            assertEquals(CheckCode.CODE_CAPABILITY, check(204, null, null));
            assertEquals(CheckCode.CODE_CAPABILITY, check(200, null, null));
            assertEquals(CheckCode.CODE_UNKNOWN, check(200, "<html>login</html>", null));
            assertEquals(CheckCode.CODE_PORTAL, check(302, null, "http://127.0.0.1:9/portal"));
        } finally {
            StandIn.server().data().add("checkNet", original);
        }
    }
}
