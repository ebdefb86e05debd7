// Stand-in for the grid platform's SpaceInstance.
package org.ralrario.admin.space;

import com.mileren.cluster.activeelection.SpaceMode;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.ralrario.admin.machine.Machine;
import org.ralrario.admin.vm.VirtualMachine;
import org.ralrario.core.GigaSpace;

public interface SpaceInstance {
    String getId();
    int getInstanceId();
    int getBackupId();
    SpaceMode getMode();
    SpacePartition getPartition();
    Machine getMachine();
    VirtualMachine getVirtualMachine();
    SuspendInfo getSuspendInfo();
    SpaceInstanceRuntimeDetails getRuntimeDetails();
    SpaceInstanceStatistics getStatistics();
    GigaSpace getGigaSpace();
    Space getSpace();
    Future<?> demote(long timeout, TimeUnit unit);
    SpaceClusterInfo getClusterInfo();
}
