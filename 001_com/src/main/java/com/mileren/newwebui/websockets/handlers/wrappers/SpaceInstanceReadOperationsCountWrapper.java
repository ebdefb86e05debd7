/*
 * Carries one space instance's total read count, tagged with its space, partition and
 * processing-unit instance ids, with no setters.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

public class SpaceInstanceReadOperationsCountWrapper {
    private String spaceName;
    private String puInstanceId;
    private String partitionId;
    private Long readTotalCount;

    /**
     * Takes the partition id before the processing-unit instance id, the reverse of the field
     * order, so swapped string arguments still compile.
     */
    public SpaceInstanceReadOperationsCountWrapper(String spaceName, String partitionId, String puInstanceId, Long readTotalCount) {
        this.spaceName = spaceName;
        this.partitionId = partitionId;
        this.puInstanceId = puInstanceId;
        this.readTotalCount = readTotalCount;
    }

    public String getPuInstanceId() {
        return puInstanceId;
    }

    public Long getReadTotalCount() {
        return readTotalCount;
    }

    public String getPartitionId() {
        return partitionId;
    }
}
