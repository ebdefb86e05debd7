// Stand-in for the grid platform's UndeployedPuMetaData.
package com.mileren.internal.cluster;

import java.io.Serializable;
import java.util.Map;

public interface UndeployedPuMetaData extends Serializable {
    String getPuName();
    String getUnDeployedAt();
    boolean isPersistent();
    boolean isGracefulShutdown();
    Map<Integer, String> getLastPrimaryPerPartition();
    Map<String, String> getSpaceInstancesHosts();
    String getSchema();
    int getNumOfInstances();
    int getNumOfBackups();
}
