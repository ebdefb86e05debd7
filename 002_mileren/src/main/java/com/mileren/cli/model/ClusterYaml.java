/*
 * Root of the cluster YAML: the cluster name, the manager count and the list of ClusterComponent
 * entries, written in that order. Components are looked up, added and removed by name.
 */
package com.mileren.cli.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonPropertyOrder({"clusterName", "gsManagers", "clusterComponents"})
public class ClusterYaml {
    private String clusterName;
    private int gsManagers;
    private List<ClusterComponent> clusterComponents;

    public ClusterYaml() {
    }

    public ClusterYaml(String clusterName, int gsManagers, List<ClusterComponent> clusterComponents) {
        this.clusterName = clusterName;
        this.gsManagers = gsManagers;
        this.clusterComponents = clusterComponents;
    }

    // The property appears as "name" in the YAML rather than "clusterName".
    @JsonProperty("name")
    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public int getGsManagers() {
        return gsManagers;
    }

    public void setGsManagers(int gsManagers) {
        this.gsManagers = gsManagers;
    }

    public List<ClusterComponent> getClusterComponents() {
        return clusterComponents;
    }

    public ClusterComponent getClusterComponent(String componentName) {
        // Matching ignores case and returns any matching component, or null when none matches; the
        // component list must already be set.
        return getClusterComponents().stream().filter(clusterComponent -> clusterComponent.getName().equalsIgnoreCase(componentName)).findAny().orElse(null);
    }

    public void setClusterComponents(List<ClusterComponent> clusterComponents) {
        this.clusterComponents = clusterComponents;
    }

    public void addClusterComponent(ClusterComponent clusterComponent) {
        // Creates the list on first add, so components can be added to a ClusterYaml built with
        // the no-argument constructor.
        if (clusterComponents == null)
            clusterComponents = new ArrayList<>();
        clusterComponents.add(clusterComponent);
    }

    public boolean removeClusterComponent(String componentName) {
        // When no name matches, null is passed to remove, which then returns false unless the list
        // holds a null entry.
        return clusterComponents.remove(getClusterComponent(componentName));
    }
}
