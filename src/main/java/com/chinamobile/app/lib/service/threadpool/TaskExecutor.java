/*
 * Runs submitted tasks on one shared pool of three threads, and extra tasks wait in the pool's
 * unbounded queue.
 */
package com.chinamobile.app.lib.service.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
    private static ExecutorService pool = Executors.newFixedThreadPool(3);

    public static void execute(Runnable run) {
        pool.execute(run);
    }
}
