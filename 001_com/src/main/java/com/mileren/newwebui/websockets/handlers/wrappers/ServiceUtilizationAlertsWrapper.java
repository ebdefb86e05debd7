/*
 * Collects, for one service, the average utilization of each of its instances, keyed by instance
 * id; the values may be percents or byte counts, so they are held as Number.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

import java.util.HashMap;
import java.util.Map;

/**
 * The average utilization (a percent or bytes) of each instance of a service, for its alerts.
 */
public class ServiceUtilizationAlertsWrapper {
    private final String puName;
    /**
     * A HashMap, so the instance order is not kept.
     */
    private final Map<String, Number> instancesAvgUtilization = new HashMap<>();

    public ServiceUtilizationAlertsWrapper(String puName) {
        this.puName = puName;
    }

    public void addInstanceAvgUtilization(String puInstanceId, Number avg) {
        // Adding the same instance id again replaces its earlier average.
        instancesAvgUtilization.put(puInstanceId, avg);
    }

    public Map<String, Number> getInstancesAvgUtilization() {
        // Returns the live map, so callers see later additions and can change it.
        return instancesAvgUtilization;
    }

    public String getPuName() {
        return puName;
    }

    @Override
    public String toString() {
        return "ServiceUtilizationAlertsWrapper{puName=" + puName + ", instancesAvgUtilization=" + instancesAvgUtilization + "}";
    }
}
