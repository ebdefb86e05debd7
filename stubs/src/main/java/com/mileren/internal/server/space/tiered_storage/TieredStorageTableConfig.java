// Stand-in for the grid platform's TieredStorageTableConfig.
package com.mileren.internal.server.space.tiered_storage;

public interface TieredStorageTableConfig {
    boolean isTransient();
    String getCriteria();
    java.time.Duration getPeriod();
}
