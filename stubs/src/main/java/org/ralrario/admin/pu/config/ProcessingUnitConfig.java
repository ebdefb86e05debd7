// Stand-in for the grid platform's ProcessingUnitConfig.
package org.ralrario.admin.pu.config;

import java.util.Map;

public interface ProcessingUnitConfig {
    String getName();
    Integer getNumberOfInstances();
    Integer getNumberOfBackups();
    Map<String, String> getContextProperties();
    String getProcessingUnit();
    String getClusterSchema();
    Integer getMaxInstancesPerMachine();
}
