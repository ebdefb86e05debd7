// Stand-in for the grid platform's UndeployedPuMetaData: what an undeployed processing unit with
// a space leaves behind (its topology, the host of each space instance, each partition's last
// primary).
package com.mileren.internal.cluster;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UndeployedPuMetaData implements Serializable {
    private final String puName;
    private final String unDeployedAt;
    private final boolean persistent;
    private final boolean gracefulShutdown;
    private final Map<Integer, String> lastPrimaryPerPartition = new ConcurrentHashMap<>();
    private final Map<String, String> spaceInstancesHosts = new ConcurrentHashMap<>();
    private final String schema;
    private final int numOfInstances;
    private final int numOfBackups;

    public UndeployedPuMetaData(String puName, String unDeployedAt, boolean persistent, boolean gracefulShutdown, String schema,
                                int numOfInstances, int numOfBackups) {
        this.puName = puName;
        this.unDeployedAt = unDeployedAt;
        this.persistent = persistent;
        this.gracefulShutdown = gracefulShutdown;
        this.schema = schema;
        this.numOfInstances = numOfInstances;
        this.numOfBackups = numOfBackups;
    }

    public String getPuName() { return puName; }
    public String getUnDeployedAt() { return unDeployedAt; }
    public boolean isPersistent() { return persistent; }
    public boolean isGracefulShutdown() { return gracefulShutdown; }
    public Map<Integer, String> getLastPrimaryPerPartition() { return lastPrimaryPerPartition; }
    public Map<String, String> getSpaceInstancesHosts() { return spaceInstancesHosts; }
    public String getSchema() { return schema; }
    public int getNumOfInstances() { return numOfInstances; }
    public int getNumOfBackups() { return numOfBackups; }
}
