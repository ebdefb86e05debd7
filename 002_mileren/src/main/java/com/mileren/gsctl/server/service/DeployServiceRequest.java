/*
 * Carries the parameters of a service deployment: its name, artifact URL, service type, HA flag,
 * partition and instance counts, memory, CPU, license, extra properties, and product type and
 * version. Name, ha, memory, cpu and license can be set only through the full constructor (or by
 * reflection), while url, serviceType, partitions, instances, properties, productType and
 * productVersion also have setters, so they can still change after the object is built.
 */
package com.mileren.gsctl.server.service;

import com.mileren.cli.model.ServiceType;

import java.util.Properties;

/**
 * Deploy payload: the service, where its artifact is, its type and resources.
 */
public class DeployServiceRequest {

    /**
     * Fixed at construction: there is no setter for it.
     */
    private String name;
    private String url;
    private ServiceType serviceType;
    /**
     * False unless set through the full constructor.
     */
    private boolean ha;
    /**
     * Stays 0 after the no-argument constructor until setPartitions is called.
     */
    private int partitions;
    private int instances;
    /**
     * Kept as text, for example "256", rather than a number.
     */
    private String memory;
    /**
     * A boxed Integer, unlike the int constructor parameter: after the no-argument constructor it
     * stays null, so getCpu can return null, while the full constructor always stores a value.
     */
    private Integer cpu;
    private String license;
    /**
     * The same Properties object that was passed in or set is kept and returned as is.
     */
    private Properties properties;
    private String productType;
    private String productVersion;

    public DeployServiceRequest() {
    }

    /**
     * Sets every field; cpu is autoboxed, so an object built here never has a null cpu.
     */
    public DeployServiceRequest(String name, String url, ServiceType serviceType, boolean ha, int partitions, int instances,
                                String memory, int cpu, String license, Properties properties, String productType, String productVersion) {
        this.name = name;
        this.url = url;
        this.serviceType = serviceType;
        this.ha = ha;
        this.partitions = partitions;
        this.instances = instances;
        this.memory = memory;
        this.cpu = cpu;
        this.license = license;
        this.properties = properties;
        this.productType = productType;
        this.productVersion = productVersion;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public boolean isHa() {
        return ha;
    }

    public int getPartitions() {
        return partitions;
    }

    public void setPartitions(int partitions) {
        this.partitions = partitions;
    }

    public int getInstances() {
        return instances;
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }

    public String getMemory() {
        return memory;
    }

    public Integer getCpu() {
        return cpu;
    }

    public String getLicense() {
        return license;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    @Override
    public String toString() {
        // Lists every field except license, in the order they are declared.
        return "DeployServiceRequest{name=" + name + ", url=" + url + ", serviceType=" + serviceType + ", ha=" + ha +
                ", partitions=" + partitions + ", instances=" + instances + ", memory=" + memory + ", cpu=" + cpu +
                ", properties=" + properties + ", productType=" + productType + ", productVersion=" + productVersion + "}";
    }
}
