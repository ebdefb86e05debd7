// Stand-in for the grid platform's holder of a processing unit's deployment description.
package org.ralrario.admin.pu.topology;

import org.ralrario.admin.pu.config.ProcessingUnitConfig;

public class ProcessingUnitConfigHolder {
    private final ProcessingUnitConfig config;

    public ProcessingUnitConfigHolder(ProcessingUnitConfig config) {
        this.config = config;
    }

    public String getName() {
        return config.getName();
    }

    public ProcessingUnitConfig toProcessingUnitConfig() {
        return config;
    }
}
