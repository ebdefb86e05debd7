/*
 * Holds one service's dashboard summary: type and label, planned and actual instance counts,
 * partition health counts, RAM, CPU and redo-log alert counts, a severity string, CPU and RAM
 * usage, and context properties. The full constructor rounds both usage values to at most two
 * fraction digits through the shared formatter. The name-only constructor leaves every other field
 * at its default, and toString renders all fields but the context properties.
 */
package com.mileren.newwebui.websockets.events.dashboard;

import com.mileren.newwebui.utils.WebUiUtils;

import java.util.Map;

public class ServiceMessage {
    private String name;
    private String serviceType;
    private String serviceLabel;
    private String serviceLabelType;
    private int plannedNumberOfInstances;
    private int actualNumberOfInstances;
    private int numberOfPartitions;
    private int disconnectedPartitionsCount;
    private int naPartitionsCount;
    private int unhealthyPartitionsCount;
    private int ramAlertsCount;
    private int cpuAlertsCount;
    private int redologAlertsCount;
    private String severity;
    private double usedCpu;
    private double usedRamPercent;
    private Map<String, String> contextProperties;

    /**
     * All counts and usage values stay 0, and the strings and the properties map stay null.
     */
    public ServiceMessage(String name) {
        this.name = name;
    }

    /**
     * The argument order differs from the field order: partitions come before the planned and
     * actual instance counts.
     */
    public ServiceMessage(String name, String serviceType, String serviceLabel, String serviceLabelType,
                          int numberOfPartitions, int plannedNumberOfInstances, int actualNumberOfInstances,
                          int disconnectedPartitionsCount, int naPartitionsCount, int unhealthyPartitionsCount,
                          int ramAlertsCount, int cpuAlertsCount, int redologAlertsCount, String severity,
                          double usedCpu, double usedRamPercent, Map<String, String> contextProperties) {
        this.name = name;
        this.serviceType = serviceType;
        this.serviceLabel = serviceLabel;
        this.serviceLabelType = serviceLabelType;
        this.numberOfPartitions = numberOfPartitions;
        this.plannedNumberOfInstances = plannedNumberOfInstances;
        this.actualNumberOfInstances = actualNumberOfInstances;
        this.disconnectedPartitionsCount = disconnectedPartitionsCount;
        this.naPartitionsCount = naPartitionsCount;
        this.unhealthyPartitionsCount = unhealthyPartitionsCount;
        this.ramAlertsCount = ramAlertsCount;
        this.cpuAlertsCount = cpuAlertsCount;
        this.redologAlertsCount = redologAlertsCount;
        this.severity = severity;
        // The map reference is stored as given, so later changes by the caller show through.
        this.contextProperties = contextProperties;
        // A NaN usage is skipped and the field stays 0.0, so the message never carries NaN.
        if(!Double.isNaN(usedCpu)) {
            // Formatting then parsing rounds to two decimals: 37.456 becomes "37.46" and so 37.46,
            // while 5.0 becomes "5" and parses back to 5.0.
            this.usedCpu = Double.parseDouble(WebUiUtils.decimalFormatter.format(usedCpu));
        }
        if(!Double.isNaN(usedRamPercent)) {
            // Same rounding as for CPU, e.g. 81.239 percent becomes 81.24.
            this.usedRamPercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(usedRamPercent));
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ServiceMessage{");
        sb.append("name='").append(name).append('\'');
        sb.append(", serviceType='").append(serviceType).append('\'');
        sb.append(", serviceLabel='").append(serviceLabel).append('\'');
        sb.append(", serviceLabelType='").append(serviceLabelType).append('\'');
        sb.append(", numberOfPartitions='").append(numberOfPartitions).append('\'');
        sb.append(", plannedNumberOfInstances=").append(plannedNumberOfInstances);
        sb.append(", actualNumberOfInstances=").append(actualNumberOfInstances);
        sb.append(", disconnectedPartitionsCount=").append(disconnectedPartitionsCount);
        sb.append(", naPartitionsCount=").append(naPartitionsCount);
        sb.append(", unhealthyPartitionsCount=").append(unhealthyPartitionsCount);
        sb.append(", ramAlertsCount=").append(ramAlertsCount);
        sb.append(", cpuAlertsCount=").append(cpuAlertsCount);
        sb.append(", redologAlertsCount=").append(redologAlertsCount);
        sb.append(", severity='").append(severity).append('\'');
        sb.append(", usedCpu='").append(usedCpu).append('\'');
        sb.append(", usedRamPercent='").append(usedRamPercent).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
