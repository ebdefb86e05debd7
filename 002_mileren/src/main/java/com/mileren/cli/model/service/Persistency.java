/*
 * Three plain properties: two flags, both false by default, and a list of volume strings that
 * stays null until set.
 */
package com.mileren.cli.model.service;

import java.util.List;

/**
 * Whether a built-in service keeps its data on volumes, and on which.
 */
public class Persistency {
    private boolean enabled;
    /**
     * sticky is independent of enabled; nothing here ties one flag to the other.
     */
    private boolean sticky;
    private List<String> volumes;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public List<String> getVolumes() {
        return volumes;
    }

    public void setVolumes(List<String> volumes) {
        this.volumes = volumes;
    }
}
