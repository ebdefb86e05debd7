package com.mileren.nomad;

/**
 * Logging of the task entry point to the task's stdout and stderr; verbose lines only when asked for.
 */
public class LightLogger {
    private final boolean verbose;

    public LightLogger(boolean verbose) {
        this.verbose = verbose;
    }

    public void verbose(String message) {
        if (verbose)
            System.out.println(message);
    }

    public void info(String message) {
        System.out.println(message);
    }

    public void error(String message, Throwable e) {
        System.err.println(message);
        if (e != null)
            e.printStackTrace();
    }
}
