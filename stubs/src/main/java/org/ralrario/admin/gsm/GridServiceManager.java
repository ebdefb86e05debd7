// Stand-in for the grid platform's GridServiceManager.
package org.ralrario.admin.gsm;

import org.ralrario.admin.LogProviderGridComponent;
import org.ralrario.admin.dump.DumpProvider;
import org.ralrario.admin.machine.Machine;
import org.ralrario.admin.vm.VirtualMachine;

public interface GridServiceManager extends DumpProvider, LogProviderGridComponent {
    Machine getMachine();
    VirtualMachine getVirtualMachine();
    boolean deleteResource(String resourceName);
}
