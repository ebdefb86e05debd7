/*
 * Bean holding target component names, target profile names and a Persistency setting. All three
 * fields start non-null, so a mapped document that leaves them out still gives empty lists and a
 * default Persistency.
 */
package com.mileren.cli.model.service;

import java.util.ArrayList;
import java.util.List;

public class Constraints {
    /**
     * The getters return the live lists, so a caller that adds to them changes this object.
     */
    List<String> targetComponents = new ArrayList<>();
    List<String> targetProfiles = new ArrayList<>();
    Persistency persistency = new Persistency();

    public List<String> getTargetProfiles() {
        return targetProfiles;
    }

    public void setTargetProfiles(List<String> targetProfiles) {
        this.targetProfiles = targetProfiles;
    }

    public List<String> getTargetComponents() {
        return targetComponents;
    }

    public void setTargetComponents(List<String> targetComponents) {
        this.targetComponents = targetComponents;
    }

    public Persistency getPersistency() {
        return persistency;
    }

    public void setPersistency(Persistency persistency) {
        this.persistency = persistency;
    }
}
