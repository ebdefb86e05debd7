// Stand-in for the grid platform's GridServiceContainerRemovedEventListener.
package org.ralrario.admin.gsc.events;

import org.ralrario.admin.gsc.GridServiceContainer;

public interface GridServiceContainerRemovedEventListener {
    void gridServiceContainerRemoved(GridServiceContainer gridServiceContainer);
}
