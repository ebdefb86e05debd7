// Stand-in for the grid platform's ProcessingUnitInstanceProvisionStatusChangedEvent.
package org.ralrario.admin.pu.events;

import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.pu.ProvisionStatus;

public interface ProcessingUnitInstanceProvisionStatusChangedEvent {
    ProcessingUnit getProcessingUnit();
    String getProcessingUnitInstanceName();
    ProvisionStatus getNewStatus();
    ProvisionFailure getProvisionFailure();
}
