// Stand-in for the grid platform's ProcessingUnitInstanceProvisionStatusChangedEventListener.
package org.ralrario.admin.pu.events;

public interface ProcessingUnitInstanceProvisionStatusChangedEventListener {
    void processingUnitInstanceProvisionStatusChanged(ProcessingUnitInstanceProvisionStatusChangedEvent event);
}
