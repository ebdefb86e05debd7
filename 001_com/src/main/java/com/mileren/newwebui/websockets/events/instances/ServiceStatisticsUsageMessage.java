/*
 * Extends the dashboard usage message with a service name, a heap maximum and a disk size, while
 * the timestamp and CPU and RAM usage go to the parent unchanged. Because the two sizes are
 * primitive long, they can never be null.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.newwebui.websockets.events.dashboard.ServicesStatisticsUsageMessage;

public class ServiceStatisticsUsageMessage extends ServicesStatisticsUsageMessage {

    private String serviceName;
    private long memoryHeapMax;
    private long disKSize;

    public ServiceStatisticsUsageMessage(String serviceName, long timestamp, double cpuUsagePercent, double ramUsagePercent, long ramUsageBytes, long memoryHeapMax, long disKSize) {
        super(timestamp, cpuUsagePercent, ramUsagePercent, ramUsageBytes);
        this.serviceName = serviceName;
        this.memoryHeapMax = memoryHeapMax;
        this.disKSize = disKSize;
    }

}
