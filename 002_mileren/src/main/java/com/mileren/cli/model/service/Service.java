/*
 * A Service built with the empty constructor is enabled and has a new Constraints and an empty
 * property map, so its getters return null only after a setter stores null.
 */
package com.mileren.cli.model.service;

import java.util.HashMap;
import java.util.Map;

/**
 * A built-in service of services.yaml: whether it runs, where, and its properties.
 */
public class Service {
    private boolean enabled = true;
    private Constraints constraints = new Constraints();
    private Map<String, String> properties = new HashMap<>();

    public Service() {
    }

    /**
     * Overrides only enabled; constraints and properties still receive their defaults.
     */
    public Service(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Constraints getConstraints() {
        return constraints;
    }

    public void setConstraints(Constraints constraints) {
        this.constraints = constraints;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
