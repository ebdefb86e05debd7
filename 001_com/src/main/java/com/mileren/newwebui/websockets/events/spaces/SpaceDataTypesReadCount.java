package com.mileren.newwebui.websockets.events.spaces;

/**
 * The read count of a partition's data types.
 */
public class SpaceDataTypesReadCount {
    private final Integer partitionId;
    private final Long count;

    public SpaceDataTypesReadCount(Integer partitionId, Long count) {
        this.partitionId = partitionId;
        this.count = count;
    }

    public Integer getPartitionId() {
        return partitionId;
    }
}
