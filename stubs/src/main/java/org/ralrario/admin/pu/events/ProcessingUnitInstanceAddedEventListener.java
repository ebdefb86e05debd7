// Stand-in for the grid platform's ProcessingUnitInstanceAddedEventListener.
package org.ralrario.admin.pu.events;

import org.ralrario.admin.pu.ProcessingUnitInstance;

public interface ProcessingUnitInstanceAddedEventListener {
    void processingUnitInstanceAdded(ProcessingUnitInstance processingUnitInstance);
}
