package com.sysaren.linkme.lib.biswifi;

import com.sun.net.httpserver.HttpServer;
import com.sysaren.linkme.lib.net.ManagersStandIn;

import org.junit.rules.ExternalResource;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/**
 * The stand-in back end on 127.0.0.1, with WEnv in STG pointed at it.
 */
public class LocalBackEnd extends ExternalResource {

    private HttpServer server;

    @Override
    protected void before() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ManagersStandIn.register(server);
        server.start();
        System.setProperty("biswifi.server", "http://127.0.0.1:" + server.getAddress().getPort());
        WEnv.setEnvironment(WEnv.STG);
    }

    @Override
    protected void after() {
        server.stop(0);
        System.clearProperty("biswifi.server");
    }

    /** Waits up to 5 s for the condition. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
