/*
 * Shared contract for step-style progress output, with ANSI, plain and silent variants. Being
 * Closeable lets callers use try-with-resources so each subclass gets to release its resources.
 */
package com.mileren.cli.output;

import java.io.Closeable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Console implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(Console.class);

    /**
     * Kept for subclasses; nothing here reads it.
     */
    protected String stage;

    public Console(String stage) {
        this.stage = stage;
    }

    @Override
    public void close() {
    }

    public abstract void error(String msg);

    public abstract void beginStep(String msg, String subTask);

    public abstract void setSubTask(String subTask);

    public abstract void rewriteStep(String msg);

}
