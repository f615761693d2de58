package com.sysaren.linkme.lib.biswifi;

import com.google.gson.JsonObject;
import com.sysaren.linkme.lib.net.StandInServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

/**
 * The stand-in server for the tests: one per test run (the modules are singletons that keep the
 * addresses they were given), with the library pointed at it in the STG environment (its servers
 * and the detect-net host).
 */
public final class StandIn {
    private static StandInServer server;

    private StandIn() {
    }

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(0, StandInServer.DEFAULT_DATA);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("biswifi.server", server.getAddress());
            System.setProperty("biswifi.freewifi", server.getAddress());
        }
        WEnv.setEnvironment(WEnv.STG);
        return server;
    }

    /** Makes the server answer the path with that HTTP status, until cleared with 0. */
    public static void failWith(String path, int status) {
        JsonObject errors = server().data().getAsJsonObject("errors");
        if (status == 0) {
            errors.remove(path);
        } else {
            errors.addProperty(path, status);
        }
    }

    /**
     * Lets the requests the modules have out end: the modules are singletons, and one whose request
     * is still out ignores a new one (and answers it into the next test).
     */
    public static void settle() throws InterruptedException {
        Thread.sleep(500);
    }

    /** Waits up to 10 s for the condition. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(50);
        }
    }
}
