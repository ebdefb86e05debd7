// Stand-in for the grid platform's InstanceSLA.
package org.ralrario.pu.sla;

import java.io.Serializable;

public class InstanceSLA implements Serializable {
    private final int instanceId;
    private final int backupId;
    private final String ip;
    public InstanceSLA(int instanceId, int backupId, String ip) { this.instanceId = instanceId; this.backupId = backupId; this.ip = ip; }
    public int getInstanceId() { return instanceId; }
    public int getBackupId() { return backupId; }
    public String getIp() { return ip; }
}
