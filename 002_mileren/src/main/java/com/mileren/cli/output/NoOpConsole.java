/*
 * Console that discards all output, for callers that must pass a Console but want silence. The
 * stage is the empty string.
 */
package com.mileren.cli.output;

public class NoOpConsole  extends Console{
    public NoOpConsole() {
        super("");
    }

    @Override
    public void error(String msg) {

    }

    @Override
    public void beginStep(String msg, String subTask) {

    }

    @Override
    public void setSubTask(String subTask) {

    }

    @Override
    public void rewriteStep(String msg) {

    }
}
