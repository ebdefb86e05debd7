// Stand-in for the grid platform's FailedInstance.
package com.mileren.grid.gsm;

public class FailedInstance implements InstanceResult {
    private final int instanceId;
    private final int backupId;
    private final Exception exception;
    public FailedInstance(int instanceId, int backupId, Exception exception) { this.instanceId = instanceId; this.backupId = backupId; this.exception = exception; }
    public boolean isFailed() { return true; }
    public int getInstanceId() { return instanceId; }
    public int getBackupId() { return backupId; }
    public Exception getException() { return exception; }
}
