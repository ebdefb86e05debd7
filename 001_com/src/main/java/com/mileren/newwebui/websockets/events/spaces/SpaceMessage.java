/*
 * Describes one space for the UI. It holds configuration (persistence, security, tiering rules,
 * cluster schema, partitions, backups) and statistics (cache hits, RAM, disk, per-type statistics,
 * per-instance reads and RAM). Every constructor chains down to the name-only one. The shorter
 * forms pass null for whatever they do not take, so a message may carry only statistics or only a
 * disk size.
 */
package com.mileren.newwebui.websockets.events.spaces;

import java.util.Map;

public class SpaceMessage {

    private String name;
    private String latestHeapReport;
    private String serviceName;
    private Boolean persistent;
    private Boolean secured;
    private Boolean isTiered;
    private Map<String, TieredStorageConfiguration> tieredStorageConfiguration;
    private String clusterSchema;
    private Integer numOfPartitions;
    private Integer backupsPerPartition;
    private Double cacheHitPercent;
    private Long totalRamBytes;
    private Long diskSize;
    private Map<String, SpaceTypeStatistics> objectTypes;

    private Map<String, Long> instancesReadOperationsDelta;
    private Map<String, Long> instancesTotalReadOperationsDelta;
    private Map<String, Number> instancesUsedRam;
    private Map<String, Map<String, Long>> dataTypesReadCounts;

    public SpaceMessage(String name) {
        this.name = name;
    }

    /**
     * Statistics form, which leaves the configuration fields null. Its argument order differs from
     * the full constructor: serviceName follows instancesUsedRam, and
     * instancesTotalReadOperationsDelta comes last.
     */
    public SpaceMessage(String name, Integer numOfPartitions, Double cacheHitPercent, Long totalRamBytes,
                        Map<String, SpaceTypeStatistics> objectTypes, Map<String, Long> instancesReadOperationsDelta,
                        Map<String, Number> instancesUsedRam, String serviceName,
                        Map<String, Long> instancesTotalReadOperationsDelta) {
        // Puts each argument into the full constructor's slot. serviceName goes third,
        // numOfPartitions tenth and cacheHitPercent twelfth, followed by RAM and object types. The
        // three instance maps follow in reads, total reads, used RAM order.
        this(name, null, serviceName, null, null, null, null, null, null, numOfPartitions, null, cacheHitPercent,
                totalRamBytes, objectTypes, instancesReadOperationsDelta, instancesTotalReadOperationsDelta, instancesUsedRam);
    }

    /**
     * Disk-size-only form: every field except the name and diskSize stays null.
     */
    public SpaceMessage(String name, Long diskSize) {
        this(name, null, null, null, null, null, null, diskSize, null, null, null, null, null, null, null, null, null);
    }

    public SpaceMessage(String name, String latestHeapReport, String serviceName, Boolean persistent, Boolean secured,
                        Boolean isTiered, Map<String, TieredStorageConfiguration> tieredStorageConfiguration,
                        Long diskSize, String clusterSchema, Integer numOfPartitions, Integer backupsPerPartition,
                        Double cacheHitPercent, Long totalRamBytes, Map<String, SpaceTypeStatistics> objectTypes,
                        Map<String, Long> instancesReadOperationsDelta, Map<String, Long> instancesTotalReadOperationsDelta,
                        Map<String, Number> instancesUsedRam) {
        // Chaining to the name-only constructor sets name first; every other field is then
        // assigned as given, nulls included, without copying the maps.
        this(name);
        this.latestHeapReport = latestHeapReport;
        this.serviceName = serviceName;
        this.persistent = persistent;
        this.secured = secured;
        this.isTiered = isTiered;
        this.tieredStorageConfiguration = tieredStorageConfiguration;
        this.diskSize = diskSize;
        this.clusterSchema = clusterSchema;
        this.numOfPartitions = numOfPartitions;
        this.backupsPerPartition = backupsPerPartition;
        this.cacheHitPercent = cacheHitPercent;
        this.totalRamBytes = totalRamBytes;
        this.objectTypes = objectTypes;
        this.instancesReadOperationsDelta = instancesReadOperationsDelta;
        this.instancesTotalReadOperationsDelta = instancesTotalReadOperationsDelta;
        this.instancesUsedRam = instancesUsedRam;
    }

}
