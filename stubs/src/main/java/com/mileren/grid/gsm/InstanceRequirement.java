// Stand-in for the grid platform's InstanceRequirement.
package com.mileren.grid.gsm;

public class InstanceRequirement implements InstanceResult {
    private final int instanceId;
    private final int backupId;
    private final String ip;
    public InstanceRequirement(int instanceId, int backupId, String ip) { this.instanceId = instanceId; this.backupId = backupId; this.ip = ip; }
    public boolean isFailed() { return false; }
    public int getInstanceId() { return instanceId; }
    public int getBackupId() { return backupId; }
    public String getIp() { return ip; }
}
