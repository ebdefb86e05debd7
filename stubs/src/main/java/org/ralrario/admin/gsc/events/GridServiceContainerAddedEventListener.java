// Stand-in for the grid platform's GridServiceContainerAddedEventListener.
package org.ralrario.admin.gsc.events;

import org.ralrario.admin.gsc.GridServiceContainer;

public interface GridServiceContainerAddedEventListener {
    void gridServiceContainerAdded(GridServiceContainer gridServiceContainer);
}
