// Stand-in for the grid platform's InternalVirtualMachine.
package org.ralrario.admin.internal.vm;

import org.ralrario.admin.vm.VirtualMachine;
import org.ralrario.admin.vm.VirtualMachineStatistics;

public interface InternalVirtualMachine extends VirtualMachine {
    VirtualMachineStatistics getLastStatistics();
}
