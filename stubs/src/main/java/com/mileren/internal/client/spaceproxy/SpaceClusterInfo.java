// Stand-in for the grid platform's SpaceClusterInfo.
package com.mileren.internal.client.spaceproxy;

import com.mileren.internal.server.space.tiered_storage.TieredStorageTableConfig;
import java.util.Map;

public interface SpaceClusterInfo {
    boolean isTieredStorage();
    Map<String, TieredStorageTableConfig> tieredStorageConfigString();
}
