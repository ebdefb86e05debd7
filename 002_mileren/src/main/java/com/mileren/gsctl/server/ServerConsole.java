/*
 * Sends the console progress output of a server-side operation into StatusManager under one
 * request id, so clients can poll it via /status/:id. Errors record ERROR, while step and sub-task
 * messages record RUNNING; each call replaces the previous status and raises its version.
 */
package com.mileren.gsctl.server;

import com.mileren.cli.output.Console;

public class ServerConsole extends Console {
    private final String requestId;
    private final StatusManager statusManager;

    public ServerConsole(String stage, String requestId, StatusManager statusManager) {
        super(stage);
        this.requestId = requestId;
        this.statusManager = statusManager;
    }

    @Override
    public void error(String msg) {
        statusManager.updateStatus(requestId, Status.State.ERROR, msg);
    }

    @Override
    public void beginStep(String msg, String subTask) {
        statusManager.updateStatus(requestId, Status.State.RUNNING, msg);
    }

    @Override
    public void setSubTask(String subTask) {
        statusManager.updateStatus(requestId, Status.State.RUNNING, subTask);
    }

    @Override
    public void rewriteStep(String msg) {
        statusManager.updateStatus(requestId, Status.State.RUNNING, msg);
    }

}
