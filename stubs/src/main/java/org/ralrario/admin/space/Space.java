// Stand-in for the grid platform's Space.
package org.ralrario.admin.space;

import org.ralrario.core.GigaSpace;

public interface Space {
    String getName();
    String getUid();
    SpaceInstance[] getInstances();
    int getNumberOfInstances();
    int getNumberOfBackups();
    int getTotalNumberOfInstances();
    SpaceStatistics getPrimariesStatistics();
    SpaceRuntimeDetails getRuntimeDetails();
    GigaSpace getGigaSpace();
    SpacePartition getPartition(int partitionId);
}
