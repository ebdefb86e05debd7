// Stand-in for the grid platform's InternalOperatingSystem.
package org.ralrario.admin.internal.os;

import org.ralrario.admin.os.OperatingSystem;
import org.ralrario.admin.os.OperatingSystemStatistics;

public interface InternalOperatingSystem extends OperatingSystem {
    OperatingSystemStatistics getLastStatistics();
}
