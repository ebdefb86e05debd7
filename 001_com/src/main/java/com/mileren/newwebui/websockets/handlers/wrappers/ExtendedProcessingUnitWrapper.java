/*
 * Holds one processing unit's snapshot: the unit itself, its CPU, RAM and redo-log alert counts,
 * its usage figures, five alert wrappers, and a mutable map of its instance utilizations. The
 * constructor seeds the instance map from a collection, keying each entry by instance id and
 * container id joined with "~". Callers then apply incremental changes through addInstances,
 * updateInstances and removeInstances, whose keys must follow that same form for entries to line
 * up. updateWrappers swaps in another snapshot's alert wrappers while keeping this object's
 * counts, usage and instances. The map is a plain HashMap and nothing here takes a lock.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

import com.mileren.manager.rest.model.ExtendedProcessingUnit;
import com.mileren.manager.rest.model.ProcessingUnitInstanceUtilization;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedProcessingUnitWrapper {
    private static Logger _logger = LoggerFactory.getLogger(ExtendedProcessingUnitWrapper.class.getName());

    private ExtendedProcessingUnit processingUnit;
    private int cpuAlertsCount;
    private int ramAlertsCount;
    private int redologAlertsCount;
    private double usedCpu;
    private double usedRamPercent;
    private long usedRamInBytes;

    private ServiceUtilizationAlertsWrapper cpuUtilizationAlertsWrapper;
    private ServiceUtilizationAlertsWrapper ramUtilizationPercentAlertsWrapper;
    private ServiceUtilizationAlertsWrapper ramUtilizationBytesAlertsWrapper;
    private ServiceUtilizationAlertsWrapper replicationRedoLogUsedPercentAlertsWrapper;
    private ServiceUtilizationAlertsWrapper replicationRedoLogSizeAlertsWrapper;

    /**
     * Keyed by createKey's "id~containerId" string; being a HashMap, its values come back in no
     * defined order.
     */
    private Map<String, ProcessingUnitInstanceUtilization> instancesMap = new HashMap<>();

    public ExtendedProcessingUnitWrapper(ExtendedProcessingUnit processingUnit, int cpuAlertsCount, int ramAlertsCount, int redologAlertsCount,
                                         double usedCpu, double usedRamPercent, long usedRamInBytes,
                                         ServiceUtilizationAlertsWrapper cpuUtilizationAlertsWrapper,
                                         ServiceUtilizationAlertsWrapper ramUtilizationPercentAlertsWrapper,
                                         ServiceUtilizationAlertsWrapper ramUtilizationBytesAlertsWrapper,
                                         ServiceUtilizationAlertsWrapper replicationRedoLogUsedPercentAlertsWrapper,
                                         ServiceUtilizationAlertsWrapper replicationRedoLogSizeAlertsWrapper,
                                         Collection<ProcessingUnitInstanceUtilization> instanceUtilizations) {
        this.processingUnit = processingUnit;
        this.cpuAlertsCount = cpuAlertsCount;
        this.ramAlertsCount = ramAlertsCount;
        this.redologAlertsCount = redologAlertsCount;
        this.usedCpu = usedCpu;
        this.usedRamPercent = usedRamPercent;
        this.usedRamInBytes = usedRamInBytes;
        this.cpuUtilizationAlertsWrapper = cpuUtilizationAlertsWrapper;
        this.ramUtilizationPercentAlertsWrapper = ramUtilizationPercentAlertsWrapper;
        this.ramUtilizationBytesAlertsWrapper = ramUtilizationBytesAlertsWrapper;
        this.replicationRedoLogUsedPercentAlertsWrapper = replicationRedoLogUsedPercentAlertsWrapper;
        this.replicationRedoLogSizeAlertsWrapper = replicationRedoLogSizeAlertsWrapper;
        // A null collection leaves the map empty; two instances with the same id and container
        // collapse to one entry, and the later one wins.
        if (instanceUtilizations != null) {
            for (ProcessingUnitInstanceUtilization instanceUtilization : instanceUtilizations) {
                addInstance(instanceUtilization);
            }
        }
    }

    /**
     * Returns the map's live values view, not a copy, so later add, update or remove calls show
     * through it, and changing the map while iterating the view can fail.
     */
    public Collection<ProcessingUnitInstanceUtilization> getInstancesCollection() {
        return instancesMap.values();
    }

    /**
     * Exposes the backing map itself, so changes made through it alter this wrapper's state
     * directly.
     */
    public Map<String, ProcessingUnitInstanceUtilization> getInstances() {
        return instancesMap;
    }

    public ExtendedProcessingUnit getProcessingUnit() {
        return processingUnit;
    }

    public int getCpuAlertsCount() {
        return cpuAlertsCount;
    }

    public int getRamAlertsCount() {
        return ramAlertsCount;
    }

    public int getRedologAlertsCount() {
        return redologAlertsCount;
    }

    public double getUsedCpu() {
        return usedCpu;
    }

    public double getUsedRamPercent() {
        return usedRamPercent;
    }

    public long getUsedRamInBytes() {
        return usedRamInBytes;
    }

    /**
     * Leaves out the instance map and the five alert wrappers, so two wrappers can print the same
     * yet differ there.
     */
    @Override
    public String toString() {
        return "ExtendedProcessingUnitWrapper{" +
               "processingUnit=" + processingUnit +
               ", cpuAlertsCount=" + cpuAlertsCount +
               ", ramAlertsCount=" + ramAlertsCount +
               ", redologAlertsCount=" + redologAlertsCount +
               ", usedCpu=" + usedCpu +
               ", usedRamPercent=" + usedRamPercent +
               ", usedRamInBytes=" + usedRamInBytes +
               '}';
    }

    /**
     * Keys are stored exactly as given, so they must already be in createKey's "id~containerId"
     * form to replace or sit alongside constructor-built entries. A null map throws
     * NullPointerException.
     */
    public void addInstances(Map<String, ProcessingUnitInstanceUtilization> newServiceInstances) {
        instancesMap.putAll(newServiceInstances);
    }

    /**
     * Each id must be a full composite key such as "pu-1~c7"; keys not present are skipped without
     * error.
     */
    public void removeInstances(Collection<String> removedInstanceMap) {
        for (String instanceId : removedInstanceMap) {
            instancesMap.remove(instanceId);
        }
    }

    /**
     * Has the same effect as addInstances: each entry overwrites any value under its key, and an
     * update for an instance not yet present inserts it.
     */
    public void updateInstances(Map<String, ProcessingUnitInstanceUtilization> updatedInstances) {
        Set<Map.Entry<String, ProcessingUnitInstanceUtilization>> updatedInstanceEntries = updatedInstances.entrySet();
        for (Map.Entry<String, ProcessingUnitInstanceUtilization> entry : updatedInstanceEntries) {
            instancesMap.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Expects the composite key, not a bare instance id: asking for "pu-1" returns false even when
     * "pu-1~c7" is stored.
     */
    public boolean containsServiceInstance(String serviceInstanceId) {
        return instancesMap.containsKey(serviceInstanceId);
    }

    private void addInstance(ProcessingUnitInstanceUtilization processingUnitInstanceUtilization) {
        instancesMap.put(createKey(processingUnitInstanceUtilization), processingUnitInstanceUtilization);
    }

    /**
     * For example, id "pu-1" in container "c7" gives "pu-1~c7"; a null part is rendered as the
     * text "null" by string concatenation.
     */
    public static String createKey(ProcessingUnitInstanceUtilization puInstanceUtilization) {
        return createKey(puInstanceUtilization.id(), puInstanceUtilization.containerId());
    }

    private static String createKey(String instanceId, String containerId) {
        return instanceId + "~" + containerId;
    }

    public ServiceUtilizationAlertsWrapper getCpuUtilizationAlertsWrapper() {
        return cpuUtilizationAlertsWrapper;
    }

    public ServiceUtilizationAlertsWrapper getRamUtilizationPercentAlertsWrapper() {
        return ramUtilizationPercentAlertsWrapper;
    }

    public ServiceUtilizationAlertsWrapper getRamUtilizationBytesAlertsWrapper() {
        return ramUtilizationBytesAlertsWrapper;
    }

    public ServiceUtilizationAlertsWrapper getReplicationRedoLogUsedPercentAlertsWrapper() {
        return replicationRedoLogUsedPercentAlertsWrapper;
    }

    public ServiceUtilizationAlertsWrapper getReplicationRedoLogSizeAlertsWrapper() {
        return replicationRedoLogSizeAlertsWrapper;
    }

    /**
     * Copies the five alert wrapper references from the given wrapper; counts, usage figures, the
     * processing unit and the instance map stay as they were. Passing null throws
     * NullPointerException.
     */
    public void updateWrappers(ExtendedProcessingUnitWrapper wrapper) {
        this.cpuUtilizationAlertsWrapper = wrapper.getCpuUtilizationAlertsWrapper();
        this.ramUtilizationBytesAlertsWrapper = wrapper.getRamUtilizationBytesAlertsWrapper();
        this.ramUtilizationPercentAlertsWrapper = wrapper.getRamUtilizationPercentAlertsWrapper();
        this.replicationRedoLogSizeAlertsWrapper = wrapper.getReplicationRedoLogSizeAlertsWrapper();
        this.replicationRedoLogUsedPercentAlertsWrapper = wrapper.getReplicationRedoLogUsedPercentAlertsWrapper();
    }
}
