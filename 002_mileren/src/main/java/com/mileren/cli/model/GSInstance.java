/*
 * Mutable bean for one cluster machine. The seven-argument constructor fills every field in one
 * step, while the empty constructor leaves them all null for setter-based filling.
 */
package com.mileren.cli.model;

import java.util.List;

/**
 * A machine of the cluster: its component, profile and addresses.
 */
public class GSInstance {
    private String componentName;
    private String userName;
    /**
     * Kept as passed, not copied: the list given to the constructor or to setTags is the one
     * getTags returns, and it may be null.
     */
    private List<Tag> tags;
    private String profileName;
    private String id;
    /**
     * privateIp and publicIp are stored separately; either one is null when the constructor or its
     * setter receives null.
     */
    private String privateIp;
    private String publicIp;

    public GSInstance() {
    }

    /**
     * Argument order follows field order: component, user, tags, profile, id, private IP, public
     * IP. Swapping the two IP arguments still compiles, because both are Strings.
     */
    public GSInstance(String componentName, String userName, List<Tag> tags, String profileName, String id, String privateIp, String publicIp) {
        this.componentName = componentName;
        this.userName = userName;
        this.tags = tags;
        this.profileName = profileName;
        this.id = id;
        this.privateIp = privateIp;
        this.publicIp = publicIp;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrivateIp() {
        return privateIp;
    }

    public void setPrivateIp(String privateIp) {
        this.privateIp = privateIp;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

}
