/*
 * Extends ServiceData with partition settings: a partition count and an HA flag for the whole
 * service, and the id and name of one partition.
 */
package com.mileren.cli.model;

import java.util.List;

/**
 * A stateful service as the "stateful" job template reads it: one job per partition.
 */
public class StatefulServiceData extends ServiceData {
    /**
     * partitions is 0, ha is false and instanceIds is null until their setters are called.
     */
    private int partitions;
    private boolean ha;
    private List<Integer> instanceIds;
    /**
     * partitionId and partitionName describe a single partition, while partitions counts all of
     * them.
     */
    private int partitionId;
    private String partitionName;

    public int getPartitions() {
        return partitions;
    }

    public void setPartitions(int partitions) {
        this.partitions = partitions;
    }

    public boolean isHa() {
        return ha;
    }

    public void setHa(boolean ha) {
        this.ha = ha;
    }

    public List<Integer> getInstanceIds() {
        return instanceIds;
    }

    public void setInstanceIds(List<Integer> instanceIds) {
        this.instanceIds = instanceIds;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public void setPartitionId(int partitionId) {
        this.partitionId = partitionId;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }
}
