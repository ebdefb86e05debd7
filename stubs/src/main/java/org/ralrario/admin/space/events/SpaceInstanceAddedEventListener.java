// Stand-in for the grid platform's SpaceInstanceAddedEventListener.
package org.ralrario.admin.space.events;

import org.ralrario.admin.space.SpaceInstance;

public interface SpaceInstanceAddedEventListener {
    void spaceInstanceAdded(SpaceInstance spaceInstance);
}
