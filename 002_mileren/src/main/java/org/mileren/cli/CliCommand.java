package org.mileren.cli;

import java.util.concurrent.Callable;

/**
 * A gsctl command. picocli runs it through call(), which runs execute().
 */
public abstract class CliCommand implements Callable<Integer> {

    protected abstract void execute() throws Exception;

    @Override
    public Integer call() throws Exception {
        execute();
        return 0;
    }
}
