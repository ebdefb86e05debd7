// Stand-in for the grid platform's GridServiceAgent.
package org.ralrario.admin.gsa;

import org.ralrario.admin.gsc.GridServiceContainers;
import org.ralrario.admin.machine.Machine;

public interface GridServiceAgent {
    GridServiceContainers getGridServiceContainers();
    Machine getMachine();
}
