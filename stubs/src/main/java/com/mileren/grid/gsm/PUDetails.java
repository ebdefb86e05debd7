// Stand-in for the grid platform's details of a processing unit that a manager deployed.
package com.mileren.grid.gsm;

import java.io.Serializable;
import java.rmi.MarshalledObject;
import java.util.Map;

public class PUDetails implements Serializable {
    private final String name;
    private final int status;
    private final boolean elastic;
    private final int numberOfInstances;
    private final int numberOfBackups;
    private final String type;
    private final MarshalledObject<?> beanLevelProperties;
    private final MarshalledObject<?> sla;
    private final Map<?, ?> elasticProperties;
    private final int generation;

    /** The last four (zones and isolation settings of the platform) are not kept. */
    public PUDetails(String name, int status, boolean elastic, int numberOfInstances, int numberOfBackups, String type,
                     MarshalledObject<?> beanLevelProperties, MarshalledObject<?> sla, Map<?, ?> elasticProperties, int generation,
                     Object zones, Object primaryZones, Object requiredContainerZones, Object isolation) {
        this.name = name;
        this.status = status;
        this.elastic = elastic;
        this.numberOfInstances = numberOfInstances;
        this.numberOfBackups = numberOfBackups;
        this.type = type;
        this.beanLevelProperties = beanLevelProperties;
        this.sla = sla;
        this.elasticProperties = elasticProperties;
        this.generation = generation;
    }

    public String getName() {
        return name;
    }

    /** The deployment status, as the ordinal of org.ralrario.admin.pu.DeploymentStatus. */
    public int getStatus() {
        return status;
    }

    public int getNumberOfInstances() {
        return numberOfInstances;
    }

    public int getNumberOfBackups() {
        return numberOfBackups;
    }

    public String getType() {
        return type;
    }

    public MarshalledObject<?> getBeanLevelProperties() {
        return beanLevelProperties;
    }

    public MarshalledObject<?> getSla() {
        return sla;
    }

    public Map<?, ?> getElasticProperties() {
        return elasticProperties;
    }
}
