// Stand-in for the grid platform's deployment builder of a processing unit.
package org.ralrario.admin.pu;

import java.io.File;

import org.ralrario.admin.pu.config.ProcessingUnitConfig;
import org.ralrario.admin.pu.topology.ProcessingUnitConfigHolder;

public class ProcessingUnitDeployment {
    protected final ProcessingUnitConfig config = new ProcessingUnitConfig();

    public ProcessingUnitDeployment(String processingUnit) {
        config.setProcessingUnit(processingUnit);
        String fileName = new File(processingUnit).getName();
        config.setName(fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName);
    }

    public ProcessingUnitDeployment(File processingUnit) {
        this(processingUnit.getPath());
    }

    public ProcessingUnitDeployment name(String name) {
        config.setName(name);
        return this;
    }

    public ProcessingUnitDeployment numberOfInstances(int numberOfInstances) {
        config.setNumberOfInstances(numberOfInstances);
        return this;
    }

    public ProcessingUnitDeployment partitioned(int numberOfPartitions, int numberOfBackups) {
        config.setClusterSchema(numberOfBackups > 0 ? "partitioned-sync2backup" : "partitioned");
        config.setNumberOfInstances(numberOfPartitions);
        config.setNumberOfBackups(numberOfBackups);
        return this;
    }

    public ProcessingUnitDeployment replicated(boolean sync, int numberOfInstances) {
        config.setClusterSchema(sync ? "sync_replicated" : "async_replicated");
        config.setNumberOfInstances(numberOfInstances);
        return this;
    }

    public ProcessingUnitDeployment addZone(String zone) {
        config.getZones().add(zone);
        return this;
    }

    public ProcessingUnitDeployment addPrimaryZone(String zone) {
        config.getPrimaryZones().add(zone);
        return this;
    }

    public ProcessingUnitDeployment maxInstancesPerZone(String zone, int max) {
        config.getMaxInstancesPerZone().put(zone, max);
        return this;
    }

    public ProcessingUnitDeployment requiresIsolation(boolean requiresIsolation) {
        config.setRequiresIsolation(requiresIsolation);
        return this;
    }

    public ProcessingUnitDeployment maxInstancesPerMachine(int max) {
        config.setMaxInstancesPerMachine(max);
        return this;
    }

    public ProcessingUnitDeployment maxInstancesPerVM(int max) {
        config.setMaxInstancesPerVM(max);
        return this;
    }

    public ProcessingUnitDeployment setContextProperty(String key, String value) {
        config.getContextProperties().put(key, value);
        return this;
    }

    public ProcessingUnitConfigHolder create() {
        return new ProcessingUnitConfigHolder(config);
    }
}
