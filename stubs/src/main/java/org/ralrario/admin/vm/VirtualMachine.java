// Stand-in for the grid platform's VirtualMachine.
package org.ralrario.admin.vm;

import org.ralrario.admin.gsc.GridServiceContainer;

public interface VirtualMachine {
    GridServiceContainer getGridServiceContainer();
    VirtualMachineDetails getDetails();
    VirtualMachineStatistics getStatistics();
    void setLogLevel(String loggerName, String level);
}
