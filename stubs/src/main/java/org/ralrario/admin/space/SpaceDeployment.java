// Stand-in for the grid platform's deployment builder of a space alone (a stateful processing
// unit with no code of its own).
package org.ralrario.admin.space;

import org.ralrario.admin.pu.ProcessingUnitDeployment;
import org.ralrario.admin.pu.topology.ProcessingUnitConfigHolder;

public class SpaceDeployment {
    private final ProcessingUnitDeployment deployment;

    public SpaceDeployment(String spaceName) {
        deployment = new ProcessingUnitDeployment("/templates/datagrid").name(spaceName).setContextProperty("dataGridName", spaceName);
    }

    public SpaceDeployment requiresIsolation(boolean requiresIsolation) {
        deployment.requiresIsolation(requiresIsolation);
        return this;
    }

    public SpaceDeployment partitioned(int numberOfPartitions, int numberOfBackups) {
        deployment.partitioned(numberOfPartitions, numberOfBackups);
        return this;
    }

    public SpaceDeployment setContextProperty(String key, String value) {
        deployment.setContextProperty(key, value);
        return this;
    }

    public ProcessingUnitConfigHolder create() {
        return deployment.create();
    }
}
