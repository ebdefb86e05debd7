/*
 * An immutable sample of one service's off-heap usage at a timestamp, as a percent and in bytes;
 * the constructor sets every field once and only the timestamp has a getter.
 */
package com.mileren.newwebui.websockets.events.instances;

/**
 * The off-heap (MemoryXtend) usage of a service at one time.
 */
public class MemoryXtendStatisticsMessage {
    private final String serviceName;
    private final long timestamp;
    private final double usedPercent;
    private final long usedBytes;

    public MemoryXtendStatisticsMessage(String serviceName, long timestamp, double usedPercent, long usedBytes) {
        this.serviceName = serviceName;
        this.timestamp = timestamp;
        this.usedPercent = usedPercent;
        this.usedBytes = usedBytes;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
