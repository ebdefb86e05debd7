// Stand-in for the grid platform's GigaSpace.
package org.ralrario.core;

import com.j_spaces.core.IJSpace;

public interface GigaSpace {
    String getName();
    IJSpace getSpace();
}
