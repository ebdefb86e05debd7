// Stand-in for the grid platform's Spaces.
package org.ralrario.admin.space;

import org.ralrario.admin.EventManager;
import org.ralrario.admin.space.events.SpaceInstanceAddedEventListener;

public interface Spaces extends Iterable<Space> {
    Space[] getSpaces();
    Space getSpaceByName(String name);
    EventManager<SpaceInstanceAddedEventListener> getSpaceInstanceAdded();
}
