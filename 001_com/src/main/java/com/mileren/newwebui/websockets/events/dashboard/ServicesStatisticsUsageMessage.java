/*
 * An immutable sample of the services' CPU and RAM usage at one timestamp, holding RAM both as a
 * percent and as bytes; the constructor sets every field once and only the timestamp has a getter.
 */
package com.mileren.newwebui.websockets.events.dashboard;

/**
 * CPU and RAM usage of the services at one time.
 */
public class ServicesStatisticsUsageMessage {
    private final long timestamp;
    private final double cpuUsagePercent;
    private final double ramUsagePercent;
    private final long ramUsageBytes;

    public ServicesStatisticsUsageMessage(long timestamp, double cpuUsagePercent, double ramUsagePercent, long ramUsageBytes) {
        this.timestamp = timestamp;
        this.cpuUsagePercent = cpuUsagePercent;
        this.ramUsagePercent = ramUsagePercent;
        this.ramUsageBytes = ramUsageBytes;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
