package com.mileren.newwebui.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The threads that the UI's periodic work runs on, shared by the whole web app.
 */
public class OpsManagerScheduledThreadPool {
    private static final ExecutorService threadPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ops-manager-ui");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService getThreadPool() {
        return threadPool;
    }
}
