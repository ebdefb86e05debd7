// Stand-in for the grid platform's ProcessingUnitInstanceLifecycleEventListener.
package org.ralrario.admin.pu.events;

public interface ProcessingUnitInstanceLifecycleEventListener extends ProcessingUnitInstanceAddedEventListener, ProcessingUnitInstanceRemovedEventListener {
}
