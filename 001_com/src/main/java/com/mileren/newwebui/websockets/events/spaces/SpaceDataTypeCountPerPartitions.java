/*
 * Holds one partition's object count for a data type, plus an optional third count that the
 * two-argument constructor leaves null. SpaceTypeStatistics uses the three-argument form to pass a
 * tiered count and sorts by getPartitionId.
 */
package com.mileren.newwebui.websockets.events.spaces;

public class SpaceDataTypeCountPerPartitions {

    private Integer partitionId;
    private Integer objectsCount;
    private Integer objectRAMCount;

    public SpaceDataTypeCountPerPartitions(Integer partitionId, Integer objectsCount) {
        this.partitionId = partitionId;
        this.objectsCount = objectsCount;
    }

    public SpaceDataTypeCountPerPartitions(Integer partitionId, Integer objectsCount, Integer objectRAMCount) {
        this.partitionId = partitionId;
        this.objectsCount = objectsCount;
        this.objectRAMCount = objectRAMCount;
    }

    public Integer getPartitionId() {
        return partitionId;
    }
}
