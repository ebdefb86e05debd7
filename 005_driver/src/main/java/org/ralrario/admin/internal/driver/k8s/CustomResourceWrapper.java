/*
 * Reads and edits, in place, a custom resource held as nested maps; changes go into the map passed
 * in, which get() returns. spec and spec.resources are created on first access, so even
 * getPartitions leaves an empty spec behind.
 */
package org.ralrario.admin.internal.driver.k8s;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A processing unit's custom resource: spec.partitions, and spec.resources, the limits of each
 * partition that has its own ({id, limits: {cpu, memory}}).
 */
public class CustomResourceWrapper {
    private final Map<String, Object> customResource;

    public CustomResourceWrapper(Map<String, Object> customResource) {
        this.customResource = customResource;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> spec() {
        return (Map<String, Object>) customResource.computeIfAbsent("spec", k -> new HashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> resources() {
        return (List<Map<String, Object>>) spec().computeIfAbsent("resources", k -> new ArrayList<Map<String, Object>>());
    }

    public int getPartitions() {
        Object partitions = spec().get("partitions");
        // A missing partitions value reads as 0. Any Number is accepted, and intValue drops a
        // fraction, so 3.0 becomes 3.
        return partitions == null ? 0 : ((Number) partitions).intValue();
    }

    public void setPartitions(int partitions) {
        spec().put("partitions", partitions);
    }

    public void removeResource(int partitionId) {
        // Removes every entry with that id, duplicates included. Entries without an id are kept.
        resources().removeIf(resource -> resource.get("id") != null && ((Number) resource.get("id")).intValue() == partitionId);
    }

    public void createResource(int partitionId, String memory, String cpu) {
        Map<String, Object> limits = new HashMap<>();
        limits.put("memory", memory);
        limits.put("cpu", cpu);
        Map<String, Object> resource = new HashMap<>();
        resource.put("id", partitionId);
        resource.put("limits", limits);
        // Appends without looking for an existing entry of the same id; createOrUpdateResource
        // does that check first.
        resources().add(resource);
    }

    /**
     * Sets the partition's limits, adding its entry if it has none. Reverting to no limits of its
     * own (memory and cpu null) removes the entry.
     */
    @SuppressWarnings("unchecked")
    public void createOrUpdateResource(Integer partitionId, String memory, String cpu, boolean isReverted) {
        // Removal happens only when reverting with both limits null. Reverting with one limit set
        // still updates the entry.
        if (isReverted && memory == null && cpu == null) {
            removeResource(partitionId);
            return;
        }
        for (Map<String, Object> resource : resources()) {
            // Only the first matching entry is updated, and both limits are overwritten, nulls
            // included. Given {id:1, limits:{cpu:"1", memory:"2Gi"}}, a call with (1, "4Gi", null,
            // false) leaves limits {memory:"4Gi", cpu:null}.
            if (resource.get("id") != null && ((Number) resource.get("id")).intValue() == partitionId) {
                Map<String, Object> limits = (Map<String, Object>) resource.computeIfAbsent("limits", k -> new HashMap<String, Object>());
                limits.put("memory", memory);
                limits.put("cpu", cpu);
                return;
            }
        }
        createResource(partitionId, memory, cpu);
    }

    public Map<String, Object> get() {
        return customResource;
    }
}
