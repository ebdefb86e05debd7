// Stand-in for the grid platform's InternalSpace.
package org.ralrario.admin.internal.space;

import org.ralrario.admin.space.Space;

public interface InternalSpace extends Space {
    ClusterPolicy getClusterPolicy();
    boolean isSecured();
    void resetSpace();
}
