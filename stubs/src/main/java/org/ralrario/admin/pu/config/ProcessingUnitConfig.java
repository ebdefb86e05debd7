// Stand-in for the grid platform's deployment description of a processing unit.
package org.ralrario.admin.pu.config;

import java.util.HashMap;
import java.util.Map;

public class ProcessingUnitConfig {
    private String name;
    private String processingUnit;
    private String clusterSchema;
    private Integer numberOfInstances;
    private Integer numberOfBackups;
    private Integer maxInstancesPerMachine;
    private Integer maxInstancesPerVM;
    private boolean requiresIsolation;
    private final Map<String, String> contextProperties = new HashMap<>();
    private final Map<String, Integer> maxInstancesPerZone = new HashMap<>();
    private final java.util.Set<String> zones = new java.util.HashSet<>();
    private final java.util.Set<String> primaryZones = new java.util.HashSet<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** The resource: a path or URL of the processing unit's archive. */
    public String getProcessingUnit() { return processingUnit; }
    public void setProcessingUnit(String processingUnit) { this.processingUnit = processingUnit; }
    public String getClusterSchema() { return clusterSchema; }
    public void setClusterSchema(String clusterSchema) { this.clusterSchema = clusterSchema; }
    public Integer getNumberOfInstances() { return numberOfInstances; }
    public void setNumberOfInstances(Integer numberOfInstances) { this.numberOfInstances = numberOfInstances; }
    public Integer getNumberOfBackups() { return numberOfBackups; }
    public void setNumberOfBackups(Integer numberOfBackups) { this.numberOfBackups = numberOfBackups; }
    public Integer getMaxInstancesPerMachine() { return maxInstancesPerMachine; }
    public void setMaxInstancesPerMachine(Integer maxInstancesPerMachine) { this.maxInstancesPerMachine = maxInstancesPerMachine; }
    public Integer getMaxInstancesPerVM() { return maxInstancesPerVM; }
    public void setMaxInstancesPerVM(Integer maxInstancesPerVM) { this.maxInstancesPerVM = maxInstancesPerVM; }
    public boolean isRequiresIsolation() { return requiresIsolation; }
    public void setRequiresIsolation(boolean requiresIsolation) { this.requiresIsolation = requiresIsolation; }
    public Map<String, String> getContextProperties() { return contextProperties; }
    public Map<String, Integer> getMaxInstancesPerZone() { return maxInstancesPerZone; }
    public java.util.Set<String> getZones() { return zones; }
    public java.util.Set<String> getPrimaryZones() { return primaryZones; }
}
