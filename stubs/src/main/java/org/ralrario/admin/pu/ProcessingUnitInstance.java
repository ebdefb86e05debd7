// Stand-in for the grid platform's ProcessingUnitInstance.
package org.ralrario.admin.pu;

import java.util.Map;
import org.ralrario.admin.gsc.GridServiceContainer;
import org.ralrario.admin.machine.Machine;
import org.ralrario.admin.space.SpaceInstance;
import org.ralrario.admin.vm.VirtualMachine;

public interface ProcessingUnitInstance {
    String getId();
    String getName();
    String getUid();
    int getInstanceId();
    int getBackupId();
    Machine getMachine();
    VirtualMachine getVirtualMachine();
    ProcessingUnitPartition getPartition();
    SpaceInstance getSpaceInstance();
    ProcessingUnit getProcessingUnit();
    GridServiceContainer getGridServiceContainer();
    Map<String, Object> getServiceDetailsByServiceId();
    String getProcessingUnitInstanceName();
    void decrement();
    void relocate();
    void relocate(GridServiceContainer gridServiceContainer);
}
