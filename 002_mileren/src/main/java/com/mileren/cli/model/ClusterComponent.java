/*
 * Base type for one part of a cluster, with a shared name, user name and key name. It declares
 * abstract steps for setup, validation, scaling, teardown, inbound rules, backup preparation and
 * volume configuration. Jackson writes the concrete subtype name into a "type" property and uses
 * it to pick AWS or OnPrem when reading. Callers pass a Console to the setup, validation and node
 * operations.
 */
package com.mileren.cli.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.mileren.cli.output.Console;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Only the subclasses listed here can be read back from a "type" value; a new implementation has
 * to be added to this list to deserialize.
 */
@JsonSubTypes({
        @JsonSubTypes.Type(AWS.class),
        @JsonSubTypes.Type(OnPrem.class)
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonTypeName("ClusterComponent")
public abstract class ClusterComponent {
    protected String name;
    protected String userName;
    protected String keyName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    // Setup is split into a resources step and separate master and worker steps, the latter two
    // each returning a list of GSInstance.
    public abstract void setupResources(Console console) throws IOException, GSCtlException;

    public abstract List<GSInstance> setupMasterInstances(Console console) throws GSCtlException, IOException;

    public abstract List<GSInstance> setupWorkerInstances(Console console) throws GSCtlException, IOException;

    public abstract void basicValidate(Console console) throws FileNotFoundException;

    public abstract void validateInput(Console console) throws IllegalArgumentException, FileNotFoundException;

    public abstract void destroy(Console console) throws GSCtlException, IOException;

    // addNode takes placeholders, a machine group name and a count and returns GSInstance objects;
    // undoAddNode accepts such a list and declares no checked exceptions.
    public abstract List<GSInstance> addNode(Console console, List<String> placeHolders, String machineGroup, int count) throws GSCtlException, IOException;

    public abstract void undoAddNode(Console console, List<GSInstance> newInstances);

    public abstract List<GSInstance> removeNode(Console console, List<String> instanceNames, List<String> instancesIps,  String profileName, int delta) throws GSCtlException, IOException;

    // These derived values carry @JsonIgnore so they are not written as YAML fields.
    @JsonIgnore
    public abstract int getMastersCount();

    @JsonIgnore
    public abstract int getWorkersCount();

    @JsonIgnore
    public abstract List<String> getProfileNames();

    public abstract void addInboundRules(List<String> ips);

    public abstract void removeInboundRules(List<String> ips);

    public abstract void prepareBackup(ClusterYaml cluster, ClusterYaml original, ClusterDynamicResources clusterDynamicResources);

    @JsonIgnore
    public abstract List<? extends Volume> getVolumesList();

    @JsonIgnore
    public abstract Map<JobDescription, String> constructVolumesJobsConfigMap();

    @JsonIgnore
    public abstract Map<String, String> constructVolumeHCLs();
}
