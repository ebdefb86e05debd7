// Stand-in for the grid platform's ProcessingUnits.
package org.ralrario.admin.pu;

import org.ralrario.admin.EventManager;
import org.ralrario.admin.pu.events.ProcessingUnitRemovedEventListener;

public interface ProcessingUnits extends Iterable<ProcessingUnit> {
    ProcessingUnit[] getProcessingUnits();
    ProcessingUnit getProcessingUnit(String name);
    EventManager<ProcessingUnitRemovedEventListener> getProcessingUnitRemoved();
}
