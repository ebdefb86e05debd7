/*
 * Carries one service instance's identity and live metrics for the UI. The short constructor sets
 * only identity and the heap maximum, then delegates to the full constructor with every metric
 * null. The full constructor rounds the three percentages through the shared decimal formatter and
 * copies the other fields as given. toString lists every field by name.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.newwebui.utils.WebUiUtils;

public class ServiceInstanceMessage {

    private String id;
    private String hostId;
    private String hostAddress;
    private String pid;

    private String mode;
    private Double ramUsagePercent;
    private Long ramUsageBytes;
    private Long memoryHeapMaxInBytes;
    private Double cpuUsagePercent;
    private Double redologSizePercent;
    private Long redologSize;
    private Boolean ramAlert;
    private Boolean cpuAlert;
    private Boolean replRedologAlert;
    private Long maxRedoLogCapacity;

    private String partitionStatus;
    private String partitionStatusDescription;

    private Long diskSize;
    private Long freeSpace;

    /**
     * Used when only identity is known; mode, usage figures, alerts, partition status and disk
     * figures all stay null.
     */
    public ServiceInstanceMessage(String id, String hostId, String hostAddress, String pid, Long memoryHeapMaxInBytes) {
        this(id, hostId, hostAddress, pid, memoryHeapMaxInBytes, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Parameter order differs from field order: maxRedoLogCapacity comes before the three alert
     * flags, and ramAlert before cpuAlert, so positional callers must follow this signature rather
     * than the field list.
     */
    public ServiceInstanceMessage(String id, String hostId, String hostAddress, String pid, Long memoryHeapMaxInBytes, String mode, Double ramUsagePercent, Long ramUsageBytes, Double cpuUsagePercent, Double redologSizePercent, Long redologSize, Long maxRedoLogCapacity, Boolean ramAlert, Boolean cpuAlert, Boolean replRedologAlert, String partitionStatus, String partitionStatusDescription, Long diskSize, Long freeSpace) {
        this.id = id;
        this.hostId = hostId;
        this.hostAddress = hostAddress;
        this.pid = pid;
        this.memoryHeapMaxInBytes = memoryHeapMaxInBytes;

        this.mode = mode;

        // A null or NaN percentage leaves the field null, so a missing reading reaches the client
        // as null rather than NaN; any other value is stored as the formatter's rounded text
        // parsed back into a Double.
        if (ramUsagePercent != null && !Double.isNaN(ramUsagePercent))
            this.ramUsagePercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(ramUsagePercent));
        if (cpuUsagePercent != null && !Double.isNaN(cpuUsagePercent))
            this.cpuUsagePercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(cpuUsagePercent));
        if (redologSizePercent != null && !Double.isNaN(redologSizePercent))
            this.redologSizePercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(redologSizePercent));

        // Byte sizes, alerts, redo log capacity and disk figures are stored as given, with no
        // rounding or NaN check.
        this.ramUsageBytes = ramUsageBytes;
        this.redologSize = redologSize;

        this.cpuAlert = cpuAlert;
        this.ramAlert = ramAlert;
        this.replRedologAlert = replRedologAlert;
        this.maxRedoLogCapacity = maxRedoLogCapacity;

        this.partitionStatus = partitionStatus;
        this.partitionStatusDescription = partitionStatusDescription;

        this.diskSize = diskSize;
        this.freeSpace = freeSpace;
    }

    @Override
    public String toString() {
        // A null field prints as the text null.
        return "ServiceInstanceMessage{" +
                "id='" + id + '\'' +
                ", hostId='" + hostId + '\'' +
                ", hostAddress='" + hostAddress + '\'' +
                ", pid='" + pid + '\'' +
                ", mode='" + mode + '\'' +
                ", ramUsagePercent=" + ramUsagePercent +
                ", ramUsageBytes=" + ramUsageBytes +
                ", memoryHeapMaxInBytes=" + memoryHeapMaxInBytes +
                ", cpuUsagePercent=" + cpuUsagePercent +
                ", redologSizePercent=" + redologSizePercent +
                ", redologSize=" + redologSize +
                ", maxRedoLogCapacity=" + maxRedoLogCapacity +
                ", ramAlert=" + ramAlert +
                ", cpuAlert=" + cpuAlert +
                ", replRedologAlert=" + replRedologAlert +
                ", partitionStatus='" + partitionStatus + '\'' +
                ", partitionStatusDescription='" + partitionStatusDescription + '\'' +
                ", diskSize='" + diskSize + '\'' +
                ", freeSpace='" + freeSpace + '\'' +
                '}';
    }
}
