/*
 * Creates request ids and runs work on a shared executor while carrying the caller's
 * authentication token to the worker thread. executeAsync reads the token and releases it on the
 * calling side, then wraps the task in NomadTask. That wrapper sets the token before running the
 * task and releases it afterwards, even if the task throws.
 */
package com.mileren.gsctl.server;

import com.mileren.gsctl.server.service.TokenHolder;
import com.google.gson.Gson;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class Context {

    public final Gson gson;
    public final StatusManager statusManager;
    private final Executor executor;
    private final AtomicInteger atomicInteger;

    public Context(Gson gson, StatusManager statusManager, Executor executor) {
        this.gson = gson;
        this.statusManager = statusManager;
        this.executor = executor;
        this.atomicInteger = new AtomicInteger(0);
    }

    /**
     * One counter is shared by all prefixes: calls with "deploy" then "scale" give "deploy:0" then
     * "scale:1".
     */
    public String nextId(String prefix) {
        return String.format("%s:%d", prefix, atomicInteger.getAndIncrement());
    }

    public void executeAsync(Runnable task) {
        final String token = TokenHolder.getToken();
        TokenHolder.release();
        executor.execute(new NomadTask(task, token));
    }

    private class NomadTask implements Runnable {

        private final Runnable runnable;
        private final String token;

        NomadTask(Runnable runnable, String token) {
            this.runnable = runnable;
            this.token = token;
        }

        @Override
        public void run() {
            TokenHolder.setToken(token);
            try{
                runnable.run();
            } finally{
                TokenHolder.release();
            }
        }
    }
}
