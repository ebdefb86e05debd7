// Stand-in for the grid platform's container ids: the host name and the process id.
package org.ralrario.admin.internal.utils;

import org.ralrario.admin.machine.Machine;
import org.ralrario.admin.vm.VirtualMachine;

public class ContainerUtils {

    public static String createContainerId(Machine machine, VirtualMachine virtualMachine) {
        return machine.getHostName() + "~" + virtualMachine.getDetails().getPid();
    }
}
