/*
 * Bundles the state that one operation needs about a cluster: the parsed cluster YAML and its file
 * path, dynamic resources, the hosts model and its file, the work directory and a Jackson
 * ObjectMapper. The constructor sets all fields together, and each field has a plain getter and
 * setter, so every holder of the same instance sees a replacement made through a setter. No
 * argument is checked, so null values are stored as given.
 */
package com.mileren.cli.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;

public class GSCTLResources {
    private ClusterYaml clusterYaml;
    private ClusterDynamicResources clusterDynamicResources;
    private Path clusterFilePath;
    private ObjectMapper objectMapper;
    private Path hostsFile;
    private Hosts hosts;
    private Path workDir;

    /**
     * Arguments are stored in the given order with no copies or validation; the Path, ObjectMapper
     * and model objects are shared with the caller, not cloned.
     */
    public GSCTLResources(ClusterYaml clusterYaml, ClusterDynamicResources clusterDynamicResources, Path clusterFilePath, ObjectMapper objectMapper, Path hostsFile, Hosts hosts, Path workDir) {
        this.clusterYaml = clusterYaml;
        this.clusterDynamicResources = clusterDynamicResources;
        this.clusterFilePath = clusterFilePath;
        this.objectMapper = objectMapper;
        this.hostsFile = hostsFile;
        this.hosts = hosts;
        this.workDir = workDir;
    }

    public ClusterYaml getClusterYaml() {
        return clusterYaml;
    }

    public void setClusterYaml(ClusterYaml clusterYaml) {
        this.clusterYaml = clusterYaml;
    }

    public ClusterDynamicResources getClusterDynamicResources() {
        return clusterDynamicResources;
    }

    public void setClusterDynamicResources(ClusterDynamicResources clusterDynamicResources) {
        this.clusterDynamicResources = clusterDynamicResources;
    }

    public Path getClusterFilePath() {
        return clusterFilePath;
    }

    public void setClusterFilePath(Path clusterFilePath) {
        this.clusterFilePath = clusterFilePath;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public Path getHostsFile() {
        return hostsFile;
    }

    public void setHostsFile(Path hostsFile) {
        this.hostsFile = hostsFile;
    }

    public Hosts getHosts() {
        return hosts;
    }

    public void setHosts(Hosts hosts) {
        this.hosts = hosts;
    }

    public Path getWorkDir() {
        return workDir;
    }

    public void setWorkDir(Path workDir) {
        this.workDir = workDir;
    }
}
