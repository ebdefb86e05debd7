/*
 * Holds one space engine's name, instance id and estimator description, along with its per-type
 * reports keyed by type name.
 */
package com.mileren.heap.space;

import java.util.LinkedHashMap;
import java.util.Map;

public class SpaceReport {
    private final String spaceName;
    private final String instanceId;
    private final String heapUsageEstimatorDesc;
    /**
     * A LinkedHashMap keeps the reports in the order they were added.
     */
    private final Map<String, SpaceTypeReport> typeReportMap = new LinkedHashMap<>();

    public SpaceReport(String spaceName, String instanceId, String heapUsageEstimatorDesc) {
        this.spaceName = spaceName;
        this.instanceId = instanceId;
        this.heapUsageEstimatorDesc = heapUsageEstimatorDesc;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getHeapUsageEstimatorDesc() {
        return heapUsageEstimatorDesc;
    }

    public Map<String, SpaceTypeReport> getTypeReportMap() {
        return typeReportMap;
    }

    public void add(SpaceTypeReport typeReport) {
        // A report whose type name is already present replaces the earlier one and keeps its
        // original position.
        typeReportMap.put(typeReport.getTypeName(), typeReport);
    }
}
