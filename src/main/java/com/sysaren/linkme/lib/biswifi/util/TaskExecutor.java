/*
 * Runs Runnables on one static cached thread pool that starts threads as needed and reuses idle
 * ones.
 */
package com.sysaren.linkme.lib.biswifi.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
