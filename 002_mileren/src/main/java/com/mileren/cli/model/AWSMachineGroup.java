/*
 * Holds a labelled list of AWS machine profiles.
 */
package com.mileren.cli.model;

import java.util.ArrayList;
import java.util.List;

public class AWSMachineGroup {
    private String label;
    private List<AWSMachineProfile> profiles;

    /**
     * Starts with one default AWSMachineProfile, so a group made with no arguments is not empty; a
     * later setProfiles call replaces that list entirely.
     */
    public AWSMachineGroup() {
        profiles = new ArrayList<>();
        profiles.add(new AWSMachineProfile());
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getProfiles.
     */
    public AWSMachineGroup(String label, List<AWSMachineProfile> profiles) {
        this.label = label;
        this.profiles = profiles;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<AWSMachineProfile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<AWSMachineProfile> profiles) {
        this.profiles = profiles;
    }
}
