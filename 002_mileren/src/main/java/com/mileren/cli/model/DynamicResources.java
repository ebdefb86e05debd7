/*
 * Mutable bean of string identifiers for cloud resources, plus a key pair and a map from profile
 * name to Elastigroup id; every field but the map is null until set. addElastigroupId and
 * getElastigroupId use the same map that the getter and setter expose, so replacing it through
 * setProfileAndElastigroupIdMap changes what both helpers see.
 */
package com.mileren.cli.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The cloud resources created for one cluster component, kept in .gsctl/resources.yaml.
 */
public class DynamicResources {
    private String name;
    private String vpc;
    private String gateway;
    private String subnet;
    private String routeTable;
    private String securityGroup;
    private String ami;
    private String iamInstanceProfileArn;
    private String policyArn;
    private String roleName;
    private ClusterKeyPair keyPair;
    /**
     * Initialized empty so addElastigroupId works on a freshly built object; if a setter stores
     * null, both helpers throw NullPointerException.
     */
    private Map<String, String> profileAndElastigroupIdMap = new HashMap<>();

    public DynamicResources() {
    }

    /**
     * Sets only the name; every resource id stays null.
     */
    public DynamicResources(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVpc() {
        return vpc;
    }

    public void setVpc(String vpc) {
        this.vpc = vpc;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getSubnet() {
        return subnet;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    public String getRouteTable() {
        return routeTable;
    }

    public void setRouteTable(String routeTable) {
        this.routeTable = routeTable;
    }

    public String getSecurityGroup() {
        return securityGroup;
    }

    public void setSecurityGroup(String securityGroup) {
        this.securityGroup = securityGroup;
    }

    public String getAmi() {
        return ami;
    }

    public void setAmi(String ami) {
        this.ami = ami;
    }

    public String getIamInstanceProfileArn() {
        return iamInstanceProfileArn;
    }

    public void setIamInstanceProfileArn(String iamInstanceProfileArn) {
        this.iamInstanceProfileArn = iamInstanceProfileArn;
    }

    public String getPolicyArn() {
        return policyArn;
    }

    public void setPolicyArn(String policyArn) {
        this.policyArn = policyArn;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public ClusterKeyPair getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(ClusterKeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public Map<String, String> getProfileAndElastigroupIdMap() {
        return profileAndElastigroupIdMap;
    }

    public void setProfileAndElastigroupIdMap(Map<String, String> profileAndElastigroupIdMap) {
        this.profileAndElastigroupIdMap = profileAndElastigroupIdMap;
    }

    /**
     * HashMap.put: a second id for the same profile replaces the first.
     */
    public void addElastigroupId(String profile, String id) {
        profileAndElastigroupIdMap.put(profile, id);
    }

    /**
     * Returns null for a profile that has no recorded id.
     */
    public String getElastigroupId(String profile) {
        return profileAndElastigroupIdMap.get(profile);
    }
}
