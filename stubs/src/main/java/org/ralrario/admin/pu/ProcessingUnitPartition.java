// Stand-in for the grid platform's ProcessingUnitPartition.
package org.ralrario.admin.pu;

public interface ProcessingUnitPartition {
    int getPartitionId();
    ProcessingUnitInstance[] getInstances();
    ProcessingUnitInstance getBackup();
    ProcessingUnit getProcessingUnit();
}
