/*
 * Turns a space type's statistics from the REST model into a message. Counts, id, routing, indexes
 * and the broadcast flag are copied. Object-type properties, per-partition counts and the two
 * read-count maps become lists of message objects. The three partition-keyed lists are sorted by
 * partition id, so the client gets them in ascending order whatever the source order. A null or
 * empty source leaves its list null rather than empty.
 */
package com.mileren.newwebui.websockets.events.spaces;

import com.mileren.manager.rest.model.DataTypeCountPerPartition;
import com.mileren.manager.rest.model.DataTypeCountPerPartitions;
import com.mileren.manager.rest.model.IndexAndTypes;
import com.mileren.manager.rest.model.ObjectTypeProperties;
import com.mileren.manager.rest.model.ObjectTypesProperties;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpaceTypeStatistics {

    private Integer entries;
    private Integer tieredEntries;
    private Integer notifyTemplates;
    private String id;
    private String routing;
    private List<IndexAndTypes> indexes;

    private List<SpaceObjectTypeProperties> spaceObjectsTypeProperties;
    private List<SpaceDataTypeCountPerPartitions> dataTypeCounts;

    private List<SpaceDataTypesReadCount> dataTypesReadCounts;
    private List<SpaceDataTypesReadCount> totalDataTypesReadCounts;

    private Boolean isBroadcast;

    /**
     * Read-count-only form; every count, id, property and per-partition field stays null.
     */
    public SpaceTypeStatistics(Map<Integer, Long> dataTypesReadCounts, Map<Integer, Long> totalDataTypesReadCounts) {
        this(null, null, null, null, null, null, null, null, dataTypesReadCounts, totalDataTypesReadCounts, null);
    }

    /**
     * Count form: entries, tiered entries, notify templates and per-partition counts are kept,
     * while id, routing, indexes, properties, read counts and the broadcast flag stay null.
     */
    public SpaceTypeStatistics(Integer entries, Integer tieredEntries, Integer notifyTemplates,
                               DataTypeCountPerPartitions dataTypeCountPerTypeAndPartitions) {
        this(entries, tieredEntries, notifyTemplates, null, null, null, null, dataTypeCountPerTypeAndPartitions, null, null, null);
    }

    public SpaceTypeStatistics(Integer entries, Integer tieredEntries, Integer notifyTemplates, String id, String routing, List<IndexAndTypes> indexes,
                               ObjectTypesProperties objectsTypeProperties, DataTypeCountPerPartitions dataTypeCountPerTypeAndPartitions,
                               Map<Integer, Long> dataTypesReadCountsMap, Map<Integer, Long> totalDataTypesReadCountsMap, Boolean isBroadcast) {
        this.entries = entries;
        this.tieredEntries = tieredEntries;
        this.notifyTemplates = notifyTemplates;
        this.id = id;
        this.routing = routing;
        this.indexes = indexes;
        this.isBroadcast = isBroadcast;

        // Properties keep the source iteration order; unlike the partition lists, they are not
        // sorted.
        if (objectsTypeProperties != null && !objectsTypeProperties.isEmpty()) {
            this.spaceObjectsTypeProperties = new ArrayList<>(objectsTypeProperties.size());
            for (ObjectTypeProperties objectTypeProperties : objectsTypeProperties) {
                this.spaceObjectsTypeProperties.add(new SpaceObjectTypeProperties(objectTypeProperties.getName(),
                        objectTypeProperties.getObjectType(), objectTypeProperties.getStorageOptimized()));
            }
        }

        if (dataTypeCountPerTypeAndPartitions != null && !dataTypeCountPerTypeAndPartitions.isEmpty()) {
            this.dataTypeCounts = new ArrayList<>(dataTypeCountPerTypeAndPartitions.size());
            for (DataTypeCountPerPartition dataTypeCountPerPartition : dataTypeCountPerTypeAndPartitions) {
                // A non-null tieredEntries selects the three-argument form that carries each
                // partition's tiered count. Only null is checked, so tieredEntries of 0 still
                // takes this branch, while null leaves the third count null.
                if (tieredEntries != null) {
                    this.dataTypeCounts.add(new SpaceDataTypeCountPerPartitions(dataTypeCountPerPartition.getPartitionId(),
                            dataTypeCountPerPartition.getObjectsCount(), dataTypeCountPerPartition.getObjectsTieredCount()));
                } else {
                    this.dataTypeCounts.add(new SpaceDataTypeCountPerPartitions(dataTypeCountPerPartition.getPartitionId(),
                            dataTypeCountPerPartition.getObjectsCount()));
                }
            }
            // Comparator.comparing calls compareTo on each Integer id, so every partition id must
            // be non-null or the sort throws NullPointerException.
            this.dataTypeCounts.sort(Comparator.comparing(SpaceDataTypeCountPerPartitions::getPartitionId));
        }

        // Each map entry becomes one read-count object with the key as its first argument. The
        // list is then sorted by getPartitionId, so the map's iteration order never reaches the
        // client.
        if (dataTypesReadCountsMap != null && !dataTypesReadCountsMap.isEmpty()) {
            Set<Map.Entry<Integer, Long>> mapEntries = dataTypesReadCountsMap.entrySet();
            this.dataTypesReadCounts = new ArrayList<>(dataTypesReadCountsMap.size());
            for (Map.Entry<Integer, Long> entry : mapEntries) {
                this.dataTypesReadCounts.add(new SpaceDataTypesReadCount(entry.getKey(), entry.getValue()));
            }
            this.dataTypesReadCounts.sort(Comparator.comparing(SpaceDataTypesReadCount::getPartitionId));
        }

        // Same conversion for the total read counts, kept in a separate sorted list.
        if (totalDataTypesReadCountsMap != null && !totalDataTypesReadCountsMap.isEmpty()) {
            Set<Map.Entry<Integer, Long>> mapEntries = totalDataTypesReadCountsMap.entrySet();
            this.totalDataTypesReadCounts = new ArrayList<>(totalDataTypesReadCountsMap.size());
            for (Map.Entry<Integer, Long> entry : mapEntries) {
                this.totalDataTypesReadCounts.add(new SpaceDataTypesReadCount(entry.getKey(), entry.getValue()));
            }
            this.totalDataTypesReadCounts.sort(Comparator.comparing(SpaceDataTypesReadCount::getPartitionId));
        }
    }

    public Integer getEntries() {
        return entries;
    }

    public Integer getNotifyTemplates() {
        return notifyTemplates;
    }

}
