// Stand-in for the grid platform's InternalSpaceInstance.
package org.ralrario.admin.internal.space;

import org.ralrario.admin.space.SpaceInstance;
import org.ralrario.admin.space.SpaceInstanceStatistics;

public interface InternalSpaceInstance extends SpaceInstance {
    SpaceInstanceStatistics getLastStatistics();
    SpaceConfig getSpaceConfig();
}
