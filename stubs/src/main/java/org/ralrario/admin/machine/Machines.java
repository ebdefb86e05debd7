// Stand-in for the grid platform's Machines.
package org.ralrario.admin.machine;

public interface Machines {
    Machine[] getMachines();
    Machine getMachineByHostName(String hostName);
    Machine getMachineByHostAddress(String hostAddress);
}
