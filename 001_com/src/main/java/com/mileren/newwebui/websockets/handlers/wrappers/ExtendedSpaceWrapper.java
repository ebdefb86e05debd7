/*
 * Holds one space's utilization snapshot: the SpaceUtilization, read-count deltas and totals, RAM
 * utilization, cache hit percent, per-data-type read counts, and a mutable map of the space's
 * instances. Instances are keyed by id and container id joined with "~", and the incremental add,
 * update and remove calls must use that key form to match them. Every map passed to the
 * constructor is kept by reference, not copied.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

import com.mileren.manager.rest.model.SpaceInstanceUI;
import com.mileren.manager.rest.model.SpaceUtilization;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedSpaceWrapper {
    private static Logger _logger = LoggerFactory.getLogger(ExtendedSpaceWrapper.class.getName());

    private SpaceUtilization spaceUtilization;
    /**
     * HashMap keyed by "id~containerId"; its iteration order is undefined.
     */
    private Map<String, SpaceInstanceUI> instancesMap = new HashMap<>();

    private Map<String, Long> readCountsDelta;
    private Map<String, Long> totalReadCountsDelta;
    private Map<String, Number> ramUtilization;
    /**
     * Boxed, so it can be null when no hit rate was supplied.
     */
    private Double cacheHitPercent;
    private Map<String, Map<Integer, Long>> dataTypesReadCounts;
    private Map<String, Map<Integer, Long>> totalDataTypesReadCounts;

    public Map<String, Map<Integer, Long>> getTotalDataTypesReadCounts() {
        return totalDataTypesReadCounts;
    }

    public ExtendedSpaceWrapper(SpaceUtilization spaceUtilization, Collection<SpaceInstanceUI> instances,
                                Map<String, Long> readCountsDelta, Map<String, Long> totalReadCountsDelta,
                                Map<String, Number> ramUtilization, Double cacheHitPercent,
                                Map<String, Map<Integer, Long>> dataTypesReadCounts, Map<String, Map<Integer, Long>> totalDataTypesReadCounts) {
        this.spaceUtilization = spaceUtilization;
        this.readCountsDelta = readCountsDelta;
        this.totalReadCountsDelta = totalReadCountsDelta;
        this.ramUtilization = ramUtilization;
        this.cacheHitPercent = cacheHitPercent;
        this.dataTypesReadCounts = dataTypesReadCounts;
        this.totalDataTypesReadCounts = totalDataTypesReadCounts;
        // A null collection leaves no instances; duplicates by id and container keep the last one.
        if (instances != null) {
            for (SpaceInstanceUI spaceInstance : instances) {
                addInstance(spaceInstance);
            }
        }
    }

    /**
     * Live view of the map's values that reflects later add, update and remove calls.
     */
    public Collection<SpaceInstanceUI> getInstancesCollection() {
        return instancesMap.values();
    }

    public Map<String, SpaceInstanceUI> getInstances() {
        return instancesMap;
    }

    public SpaceUtilization getSpaceUtlization() {
        return spaceUtilization;
    }

    /**
     * Keys are stored as given and must already be in createKey's form to match existing entries.
     */
    public void addInstances(Map<String, SpaceInstanceUI> newSpaceInstances) {
        instancesMap.putAll(newSpaceInstances);
    }

    /**
     * Unknown keys are ignored; a bare id without its "~containerId" part matches nothing.
     */
    public void removeInstances(Collection<String> removedInstanceMap) {
        for (String instanceId : removedInstanceMap) {
            instancesMap.remove(instanceId);
        }
    }

    /**
     * Same effect as addInstances: every entry is either inserted or overwrites the value under
     * its key.
     */
    public void updateInstances(Map<String, SpaceInstanceUI> updatedInstances) {
        Set<Map.Entry<String, SpaceInstanceUI>> updatedInstanceEntries = updatedInstances.entrySet();
        for (Map.Entry<String, SpaceInstanceUI> entry : updatedInstanceEntries) {
            instancesMap.put(entry.getKey(), entry.getValue());
        }
    }

    public boolean containsSpaceInstance(String spaceInstanceId) {
        return instancesMap.containsKey(spaceInstanceId);
    }

    private void addInstance(SpaceInstanceUI spaceInstance) {
        instancesMap.put(createKey(spaceInstance), spaceInstance);
    }

    /**
     * For example, id "s1" in container "c2" gives "s1~c2"; a null part becomes the text "null".
     */
    public static String createKey(SpaceInstanceUI spaceInstance) {
        return createKey(spaceInstance.getId(),spaceInstance.getContainerId());
    }

    private static String createKey(String instanceId, String containerId) {
        return instanceId + "~" + containerId;
    }

    public Map<String, Long> getReadCountsDelta() {
        return readCountsDelta;
    }

    public Map<String, Long> getTotalReadCountsDelta(){
        return totalReadCountsDelta;
    }

    public Map<String, Number> getRamUtilization() {
        return ramUtilization;
    }

    public Double getCacheHitPercent() {
        return cacheHitPercent;
    }

    public Map<String, Map<Integer, Long>> getDataTypesReadCounts(){
        return dataTypesReadCounts;
    }
}
