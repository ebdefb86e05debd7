// Stand-in for the grid platform's Machine.
package org.ralrario.admin.machine;

import org.ralrario.admin.gsa.GridServiceAgent;
import org.ralrario.admin.gsc.GridServiceContainers;
import org.ralrario.admin.gsm.GridServiceManagers;
import org.ralrario.admin.os.OperatingSystem;
import org.ralrario.admin.pu.ProcessingUnitInstance;
import org.ralrario.admin.vm.VirtualMachine;

public interface Machine {
    String getHostName();
    String getHostAddress();
    GridServiceContainers getGridServiceContainers();
    GridServiceAgent getGridServiceAgent();
    GridServiceManagers getGridServiceManagers();
    OperatingSystem getOperatingSystem();
    VirtualMachine getVirtualMachineByPID(long pid);
    ProcessingUnitInstance[] getProcessingUnitInstances();
    ProcessingUnitInstance[] getProcessingUnitInstances(String processingUnitName);
}
