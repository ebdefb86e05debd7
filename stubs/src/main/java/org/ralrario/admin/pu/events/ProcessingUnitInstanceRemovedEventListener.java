// Stand-in for the grid platform's ProcessingUnitInstanceRemovedEventListener.
package org.ralrario.admin.pu.events;

import org.ralrario.admin.pu.ProcessingUnitInstance;

public interface ProcessingUnitInstanceRemovedEventListener {
    void processingUnitInstanceRemoved(ProcessingUnitInstance processingUnitInstance);
}
