/*
 * Plain settings holder for a named service, with string URLs, sizes, paths and a version tag, an
 * optional CPU value and two feature flags. It has no logic of its own.
 */
package com.mileren.cli.model;

import java.util.List;

public class ServiceData {

    private String name;
    /**
     * Kept as given; this class places no rule on its length or values.
     */
    private List<Integer> managerReplicas;

    private String puURL;

    private String productURL;

    private String folderName;

    /**
     * Kept as text, so any unit or format is read by the code that uses it.
     */
    private String memory;


    private String license;

    /**
     * the path to the properties file
     */
    private String properties;

    //versioning
    private String versionTag;

    /**
     * An Integer rather than an int, so an unset value stays null instead of becoming 0.
     */
    private Integer cpu;

    /**
     * Both flags default to false when never set.
     */
    private boolean influxEnabled;
    private boolean grafanaEnabled;

    //gsctl artifacts bucket
    // e.g <GSCtl BUCKET>/
    private String gsctlBucket;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Integer> getManagerReplicas() {
        return managerReplicas;
    }

    public void setManagerReplicas(List<Integer> managerReplicas) {
        this.managerReplicas = managerReplicas;
    }

    public String getPuURL() {
        return puURL;
    }

    public void setPuURL(String puURL) {
        this.puURL = puURL;
    }

    public String getProductURL() {
        return productURL;
    }

    public void setProductURL(String productURL) {
        this.productURL = productURL;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getMemory() {
        return memory;
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public String getVersionTag() {
        return versionTag;
    }

    public void setVersionTag(String versionTag) {
        this.versionTag = versionTag;
    }

    public String getGsctlBucket() {
        return gsctlBucket;
    }

    public void setGsctlBucket(String gsctlBucket) {
        this.gsctlBucket = gsctlBucket;
    }

    public Integer getCpu() {
        return cpu;
    }

    public void setCpu(Integer cpu) {
        this.cpu = cpu;
    }

    public boolean isInfluxEnabled() {
        return influxEnabled;
    }

    /**
     * Unlike the other setters, the two flag setters return this so they can be chained, for
     * example setInfluxEnabled(true).setGrafanaEnabled(true).
     */
    public ServiceData setInfluxEnabled(boolean influxEnabled) {
        this.influxEnabled = influxEnabled;
        return this;
    }

    public boolean isGrafanaEnabled() {
        return grafanaEnabled;
    }

    public ServiceData setGrafanaEnabled(boolean grafanaEnabled) {
        this.grafanaEnabled = grafanaEnabled;
        return this;
    }
}
