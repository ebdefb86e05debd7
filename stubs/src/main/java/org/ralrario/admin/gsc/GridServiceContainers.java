// Stand-in for the grid platform's GridServiceContainers.
package org.ralrario.admin.gsc;

import org.ralrario.admin.EventManager;
import org.ralrario.admin.gsc.events.GridServiceContainerAddedEventListener;
import org.ralrario.admin.gsc.events.GridServiceContainerRemovedEventListener;

public interface GridServiceContainers extends Iterable<GridServiceContainer> {
    GridServiceContainer[] getContainers();
    EventManager<GridServiceContainerAddedEventListener> getGridServiceContainerAdded();
    EventManager<GridServiceContainerRemovedEventListener> getGridServiceContainerRemoved();
}
