/*
 * Maps component names to their DynamicResources and records the services YAML path. The map
 * starts empty, so lookups and additions work before any setter call.
 */
package com.mileren.cli.model;

import java.util.HashMap;
import java.util.Map;

public class ClusterDynamicResources {
    private Map<String, DynamicResources> dynamicResourcesMap = new HashMap<>();
    private String servicesYamlPath;

    public String getServicesYamlPath() {
        return servicesYamlPath;
    }

    public void setServicesYamlPath(String servicesYamlPath) {
        this.servicesYamlPath = servicesYamlPath;
    }

    public Map<String, DynamicResources> getDynamicResourcesMap() {
        return dynamicResourcesMap;
    }

    public DynamicResources getDynamicResourcesOfComponent(String componentName) {
        // Returns null when no entry exists; the lookup is case-sensitive, unlike ClusterYaml's
        // component lookup.
        return dynamicResourcesMap.get(componentName);
    }

    public void addDynamicResources(DynamicResources dynamicResources) {
        // Keyed by the entry's own name, so adding a second entry with the same name replaces the
        // first.
        dynamicResourcesMap.put(dynamicResources.getName(), dynamicResources);
    }

    public void setDynamicResourcesMap(Map<String, DynamicResources> dynamicResourcesMap) {
        this.dynamicResourcesMap = dynamicResourcesMap;
    }
}
