package com.mileren.manager.rest.kubernetes;

/**
 * Receives per-partition progress updates during a vertical scale.
 */
public interface PartitionStatusChangedEventListener {
    /**
     * Triggered on partition status change during scaling - Pending/Running/Success/Failure/Skipped
     * @param partitionName
     * @param status
     */
    void partitionStatusChanged(String partitionName, String status);
}
