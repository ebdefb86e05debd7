/*
 * Holds a label and an ordered list of on-prem machine profiles, which OnPrem uses for both its
 * master and worker groups.
 */
package com.mileren.cli.model;

import java.util.ArrayList;
import java.util.List;

public class OnPremMachineGroup {
    private String label;
    private List<OnPremMachineProfile> profiles;

    /**
     * Seeds one empty profile, so a default group always has a first profile for addNode's unnamed
     * case to pick.
     */
    public OnPremMachineGroup() {
        profiles = new ArrayList<>();
        profiles.add(new OnPremMachineProfile());
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list show up in
     * this group.
     */
    public OnPremMachineGroup(String label, List<OnPremMachineProfile> profiles) {
        this.label = label;
        this.profiles = profiles;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<OnPremMachineProfile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<OnPremMachineProfile> profiles) {
        this.profiles = profiles;
    }
}
