// Stand-in for the grid platform's GridServiceContainer.
package org.ralrario.admin.gsc;

import java.util.Map;
import org.ralrario.admin.ExactZonesConfig;
import org.ralrario.admin.LogProviderGridComponent;
import org.ralrario.admin.Transport;
import org.ralrario.admin.dump.DumpProvider;
import org.ralrario.admin.dump.DumpResult;
import org.ralrario.admin.gsa.GridServiceAgent;
import org.ralrario.admin.machine.Machine;
import org.ralrario.admin.pu.ProcessingUnitInstance;
import org.ralrario.admin.vm.VirtualMachine;

public interface GridServiceContainer extends DumpProvider, LogProviderGridComponent {
    String getId();
    String getUid();
    int getAgentId();
    VirtualMachine getVirtualMachine();
    ExactZonesConfig getExactZones();
    ProcessingUnitInstance[] getProcessingUnitInstances();
    GridServiceAgent getGridServiceAgent();
    Transport getTransport();
    Machine getMachine();
    void kill();
    void restart();
    DumpResult generateDump(String cause, Map<String, Object> context, String... processors);
}
