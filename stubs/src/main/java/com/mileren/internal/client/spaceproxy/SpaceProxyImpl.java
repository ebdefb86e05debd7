// Stand-in for the grid platform's space proxy: a handle on a space of the admin, whose primary
// instances' engines hold the entries.
package com.mileren.internal.client.spaceproxy;

import com.mileren.internal.server.space.SpaceEngine;

import java.util.List;
import java.util.function.Supplier;

public class SpaceProxyImpl implements ISpaceProxy {
    private final Supplier<List<SpaceEngine>> engines;
    private final boolean secured;

    public SpaceProxyImpl(Supplier<List<SpaceEngine>> engines, boolean secured) {
        this.engines = engines;
        this.secured = secured;
    }

    public List<SpaceEngine> getEngines() {
        return engines.get();
    }

    public SpaceProxyImpl cloneProxy() {
        return new SpaceProxyImpl(engines, secured);
    }

    @Override
    public SpaceClusterInfo getSpaceClusterInfo() {
        // Always reports no tiered storage and no table config here; the platform reports the
        // space's own settings.
        return new SpaceClusterInfo() {
            public boolean isTieredStorage() { return false; }
            public java.util.Map<String, com.mileren.internal.server.space.tiered_storage.TieredStorageTableConfig> tieredStorageConfigString() {
                return java.util.Collections.emptyMap();
            }
        };
    }

    @Override
    public boolean isSecured() {
        return secured;
    }

    @Override
    public ISpaceProxy getDirectProxy() {
        return this;
    }
}
