// Stand-in for the grid platform's ProcessingUnitRemovedEventListener.
package org.ralrario.admin.pu.events;

import org.ralrario.admin.pu.ProcessingUnit;

public interface ProcessingUnitRemovedEventListener {
    void processingUnitRemoved(ProcessingUnit processingUnit);
}
