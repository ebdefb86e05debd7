// Stand-in for the grid platform's ProcessingUnitConfigHolder.
package org.ralrario.admin.pu.topology;

import org.ralrario.admin.pu.config.ProcessingUnitConfig;

public interface ProcessingUnitConfigHolder {
    String getName();
    ProcessingUnitConfig toProcessingUnitConfig();
}
